/*
 * Builds a settings screen from the database's around-me option groups and saves the user's
 * choices when the user leaves. onCreate calls upDateView, which stacks two blocks per group in
 * the root RelativeLayout: a bold title block and a framed block of option rows. The blocks are
 * chained through increasing view IDs. Each row pairs a label with a ToggleButton, and the toggle
 * is recorded by option ID. onBackPressed reads every recorded toggle, writes its state back to
 * its option through TourDBController, and stores in shared preferences whether any value differed
 * from the stored one.
 */
package com.evriMex;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import jalteVia.JalteVia;

import com.evriMex.Entities.AroundMeOption;
import com.evriMex.Entities.OptionGroup;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class AroundMeOptionsActivity extends Activity{
	
	/**
	 * Maps option ID to the toggle shown for it. addProperty fills it and only onBackPressed reads
	 * it, so it must be created before upDateView runs. A repeated ID keeps only the last toggle.
	 */
	private Hashtable<Integer, ToggleButton> settingsToggleMapping;
	/**
	 * ID of the most recently added block, where 0 means none yet. addGroupTitle and addGroup both
	 * place their block BELOW this ID and then take the next one.
	 */
	private int lastGroupLayoutID=0;
	private static final String debug = "AroundMeOptionsActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.around_me_setting);
		JalteVia.writeInLogFile(AroundMeOptionsActivity.this, false, debug, "onCreate", "");
		settingsToggleMapping = new Hashtable<Integer, ToggleButton>();
		upDateView();
	}
	
	public void upDateView(){
		
		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.aroundme_setting_layout);
		// toggleParam right-aligns every toggle in its row. The single layoutParam instance below
		// is set on every option row and title wrapper.
		RelativeLayout.LayoutParams toggleParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		toggleParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParam.setMargins(10, 10, 10, 10);
		TourDBController tourController = TourDBController.getInstance();
		List<OptionGroup> groupsInDB = tourController.getAroundMeGroups();
		// The title is added before the group's option block, and the order matters because each
		// block anchors below the previous ID. With two groups, the first title gets 1002 with no
		// anchor, its options get 1003 below 1002, the second title gets 1004 below 1003, and its
		// options get 1005 below 1004.
		for (int i=0; i<groupsInDB.size(); i++){
			OptionGroup currentGroup = groupsInDB.get(i);
			LinearLayout groupTitlelayout = addGroupTitle(layoutParam,currentGroup.getName());
			LinearLayout grouplayout = addGroup(layoutParam);
			List<AroundMeOption> GroupOptions = tourController.getAroundMeOptionsForAGroup(currentGroup.getGroupID());
			for (int index=0; index<GroupOptions.size();index++){
				AroundMeOption currentOption = GroupOptions.get(index);
				grouplayout.addView(addProperty(toggleParam, layoutParam,currentOption.getName(),currentOption.getValue(), currentOption.getOptionID()));
			}
			mainLayout.addView(groupTitlelayout);
			mainLayout.addView(grouplayout);	
		}
	}

	private LinearLayout addGroupTitle(RelativeLayout.LayoutParams layoutParam,String title){
		RelativeLayout.LayoutParams groupLayoutParam = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		groupLayoutParam.setMargins(10, 0, 10,0);
		// For the first block there is no anchor, and the counter jumps to 1001 so that the
		// increment below yields 1002.
		if (lastGroupLayoutID!=0)
			groupLayoutParam.addRule(RelativeLayout.BELOW,lastGroupLayoutID);
		else
			lastGroupLayoutID=1001;
		LinearLayout grouplayout = new LinearLayout(this);
		grouplayout.setOrientation(LinearLayout.VERTICAL);
		grouplayout.setGravity(Gravity.CENTER);
		if (lastGroupLayoutID!=0){
			lastGroupLayoutID++;
			grouplayout.setId(lastGroupLayoutID);
		}
		grouplayout.setLayoutParams(groupLayoutParam);
		grouplayout.setPadding(10, 0, 10, 0);
		RelativeLayout layout = new RelativeLayout(this);
		layout.setLayoutParams(layoutParam);

		TextView textView = new  TextView(this);
		// The name is tried as a string resource name in this package. If one exists, its
		// localized text replaces the raw name; otherwise the name is shown as given.
		int stringid = getResources().getIdentifier(title, "string", "com.evriMex");
		if (stringid!=0)
			title = getString(stringid);
		// The text is wrapped in <b> and parsed as HTML, so any markup inside the name is
		// interpreted too.
		textView.setText(Html.fromHtml("<b>"+title+"</b>"));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		textView.setTextColor(Color.WHITE);
		textView.setPadding(10, 10, 10, 0);
		layout.addView(textView);
		grouplayout.addView(layout);
		
		return grouplayout;
	}
	private LinearLayout addGroup(RelativeLayout.LayoutParams layoutParam){
		RelativeLayout.LayoutParams groupLayoutParam = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		groupLayoutParam.setMargins(10, 10, 10,10);
		if (lastGroupLayoutID!=0)
			groupLayoutParam.addRule(RelativeLayout.BELOW,lastGroupLayoutID);
		else
			lastGroupLayoutID=1001;
		LinearLayout grouplayout = new LinearLayout(this);
		grouplayout.setOrientation(LinearLayout.VERTICAL);
		grouplayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.login_table_shape));
		grouplayout.setGravity(Gravity.CENTER);
		if (lastGroupLayoutID!=0){
			lastGroupLayoutID++;
			grouplayout.setId(lastGroupLayoutID);
		}
		grouplayout.setLayoutParams(groupLayoutParam);
		grouplayout.setPadding(10, 10, 10, 10);
		
		return grouplayout;
	}
	
	/**
	 * Builds one option row with the label on the left and the toggle right-aligned, starting
	 * checked when the stored value is true. The toggle is registered under propertyID so
	 * onBackPressed can save it.
	 */
	private RelativeLayout addProperty(RelativeLayout.LayoutParams toggleParam, RelativeLayout.LayoutParams layoutParam, String propertyName, boolean PropertyValue, int propertyID){
		RelativeLayout layout = new RelativeLayout(this);
		layout.setLayoutParams(layoutParam);

		TextView textView = new  TextView(this);
		int stringid = getResources().getIdentifier(propertyName, "string", "com.evriMex");
		if (stringid!=0)
			propertyName = getString(stringid);
		textView.setText(Html.fromHtml("<b>"+propertyName+"</b>"));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		textView.setTextColor(Color.BLACK);
		textView.setPadding(10, 10, 10, 10);
		ToggleButton toggle = new ToggleButton(this);
		toggle.setLayoutParams(toggleParam);
		toggle.setChecked(PropertyValue);
		layout.addView(textView);
		layout.addView(toggle);
		
		settingsToggleMapping.put(propertyID, toggle);
		return layout;
	}

	@Override
	public void onBackPressed() {
		JalteVia.writeInLogFile(AroundMeOptionsActivity.this, false, debug, "onBackPressed", "");
		// super runs first and finishes the activity, but the saving loop below still completes
		// within this call.
		super.onBackPressed();
		boolean changedOptions = false;
		TourDBController tourController = TourDBController.getInstance();
		for (Enumeration<Integer> e = settingsToggleMapping.keys(); e.hasMoreElements(); ) {
			Integer id = e.nextElement();
			// Each option is reloaded from the database, so the comparison is against the
			// currently stored value.
			AroundMeOption option = tourController.getAroundMeOptionByid(id);
			if (option.getValue() != settingsToggleMapping.get(id).isChecked()){
				changedOptions= true;
			}
			// Every option is written back whether it changed or not; the flag only records
			// whether at least one differed. With an empty map the flag stays false.
			option.setValue(settingsToggleMapping.get(id).isChecked());
			tourController.updateAroundMeOption(option);
		}
		
		JalteVia.addBoolToSharedPrefrence(AroundMeOptionsActivity.this, "isThereOptionsChange", changedOptions);
		
	}
	
}

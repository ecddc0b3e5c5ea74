/*
 * Picks the slide set from the intent extras and looks up one drawable per header by name at run
 * time. It keeps the heading, the big slide and the gallery in step through showSlide, which both
 * the gallery selection listener and the slide tap call. currentSlide is the only navigation
 * state. A tap past the last slide, or a confirmed back press, ends in finishTutorial, whose
 * target depends on isSetting.
 */
package com.evriMex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the tutorial slides of the current language: the full tutorial (tutorial_a..f_<lang>) or,
 * with extra "isUpdate", the update tutorial (tutorial_update_a..c_<lang>). The gallery at the
 * bottom picks a slide, a tap on the slide goes to the next one, a tap on the last slide ends the
 * tutorial. Opened from MainMenu (which finished itself) it returns to MainMenu; opened from the
 * settings (extra "isSetting") it just closes.
 */
public class TutorialActivity extends Activity
{
	/**
	 * Value of the "tutorialOpened" setting that makes MainMenu open the full tutorial.
	 */
	public static final String NEW_USER_TUTORIAL = "-1";
	
	/**
	 * Heading i goes with slide letter a+i, so the array length sets how many drawables are looked
	 * up: six here, a to f.
	 */
	private static final int[] fullTutorialHeaders = {R.string.full_tutorial_header_slide1,
		R.string.full_tutorial_header_slide2, R.string.full_tutorial_header_slide3,
		R.string.full_tutorial_header_slide4, R.string.full_tutorial_header_slide5,
		R.string.full_tutorial_header_slide6};
	private static final int[] updateTutorialHeaders = {R.string.update_tutorial_header_slide1,
		R.string.update_tutorial_header_slide2, R.string.update_tutorial_header_slide3};
	
	private boolean isSetting;
	private int[] headers;
	private int[] slides;
	private int currentSlide = 0;
	
	private TextView heading;
	private ImageView slide;
	private Gallery gallery;
	
	/**
	 * Resources.getIdentifier returns 0 when no resource of that name and type exists in the
	 * package, so this is true only if the named drawable is bundled.
	 */
	public static boolean isTutorialAvilable(Resources res, String drawableName)
	{
		return res.getIdentifier(drawableName, "drawable", "com.evriMex") != 0;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial_gallery_layout);
		
		boolean isUpdate = getIntent().getBooleanExtra("isUpdate", false);
		isSetting = getIntent().getBooleanExtra("isSetting", false);
		
		String prefix = isUpdate ? "tutorial_update_" : "tutorial_";
		headers = isUpdate ? updateTutorialHeaders : fullTutorialHeaders;
		// For an update tutorial with a current_lang of en, i = 2 resolves tutorial_update_c_en; a
		// name with no drawable leaves 0 in that slot.
		slides = new int[headers.length];
		for(int i = 0; i < headers.length; i++)
		{
			// slide i is tutorial_<a+i>_<lang>
			slides[i] = getResources().getIdentifier(prefix + (char)('a' + i) + "_" + getString(R.string.current_lang),
					"drawable", "com.evriMex");
		}
		
		heading = (TextView) findViewById(R.id.tutorial_heading);
		slide = (ImageView) findViewById(R.id.tutorial_slide);
		slide.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The tap moves the gallery as well as the slide so the highlighted thumbnail
				// follows; if the selection listener then fires too, showSlide only sets the same
				// values again.
				int next = currentSlide + 1;
				if(next < slides.length)
				{
					gallery.setSelection(next);
					showSlide(next);
				}
				else
				{
					finishTutorial();
				}
			}
		});
		
		gallery = (Gallery) findViewById(R.id.gallery);
		gallery.setAdapter(new SlidesAdapter(this));
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				showSlide(position);
			}
			
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		showSlide(0);
	}
	
	private void showSlide(int position)
	{
		currentSlide = position;
		heading.setText(headers[position]);
		slide.setImageResource(slides[position]);
	}
	
	private void finishTutorial()
	{
		// From the settings the calling screen is still on the stack, so only the other path
		// starts MainMenu before closing.
		if(!isSetting)
		{
			startActivity(new Intent(this, MainMenu.class));
		}
		finish();
	}
	
	@Override
	public void onBackPressed()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// setCancelable(false) keeps the question open until a button is pressed, so only Yes
		// leaves the tutorial and Cancel returns to the same slide.
		builder.setMessage(getString(R.string.tutorial_exit_assurance))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.yes_text), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						finishTutorial();
					}
				})
				.setNegativeButton(getString(R.string.tutorial_cancel_text), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
	
	/**
	 * The small pictures of the slides in the gallery.
	 */
	private class SlidesAdapter extends BaseAdapter
	{
		private Context cx;
		private int galleryItemBackground;
		
		public SlidesAdapter(Context cx)
		{
			this.cx = cx;
			// The thumbnail background comes from the HelloGallery styleable, with 0 when it is
			// unset; recycle hands the TypedArray back, as the API requires after reading.
			TypedArray a = cx.obtainStyledAttributes(R.styleable.HelloGallery);
			galleryItemBackground = a.getResourceId(R.styleable.HelloGallery_android_galleryItemBackground, 0);
			a.recycle();
		}
		
		public int getCount()
		{
			return slides.length;
		}
		
		public Object getItem(int position)
		{
			return position;
		}
		
		public long getItemId(int position)
		{
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A fresh 100 by 75 thumbnail is built on each call without reusing convertView, and
			// position indexes slides directly.
			ImageView imageView = new ImageView(cx);
			imageView.setImageResource(slides[position]);
			imageView.setLayoutParams(new Gallery.LayoutParams(100, 75));
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setBackgroundResource(galleryItemBackground);
			return imageView;
		}
	}
}

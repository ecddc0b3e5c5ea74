package com.evriMex.controllers;

import com.evriMex.CMTActivityBase;
import com.evriMex.Entities.Tour;
import com.evriMex.MainMenu;
import com.evriMex.TourDBController;

public class MainMenuController {
	
	private static final String debug ="MAIN_MENU_CTRL";
	MainMenu menu;
	
	public MainMenuController(MainMenu m){
		menu = m;
	}
	/**
	 * With no stored tour, nothing happens. Any unfinished state other than 3, 4 or 6 sets the pause
	 * button instead of starting GPS.
	 */
	public void checkAndLoadLastTour(){
		CMTActivityBase myApp= (CMTActivityBase) menu.getApplication();
		Tour lastTour = TourDBController.getInstance().getTourObject();
		if(lastTour != null ){
			// 2 = ended tour
			if (lastTour.getTourState()!=2){
				// 3, 4 and 6 are running states: keep the GPS service running
				if (lastTour.getTourState()==3 || lastTour.getTourState()==4 || lastTour.getTourState()==6){
					myApp.runGPSService(false);
				}
				else{
					menu.setPauseButtonTo(1);
				}
			}
		}
	}
}

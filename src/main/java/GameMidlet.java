/*
 * Runs the MIDlet life cycle. The first start loads the string table, shows a GameView and starts
 * a thread that builds the Util object half a second later. Later starts and pauses go through
 * GameView.handleState and static Util flags, and getString and formatString read the shared
 * string table.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet implements Runnable {
	public boolean firstStart = true;

	public static String[] strings;
	public static GameMidlet instance;
	public static GameView canvas;

	public final void startApp() {
		
		GameMidlet.instance = this;
		if (firstStart) {
			firstStart = false;
			// A failed load is swallowed and leaves strings null, so getString then returns "..."
			// for every id.
			try { loadStrings("/0"); } catch (Exception e) { }
			canvas = new GameView();
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(this).start();
		} else {
			// Every start after the first comes here, such as a resume after pauseApp.
			GameView.handleState(4, 0, 0);
		}
	}

	public final void run() {
		
		try {
			Thread.sleep(500);
		
			new Util(this);
			
		} catch (Exception ex) {
		}
	}
	
	

	public final void pauseApp() { 
		Util.timerTicks = 0;
		GameView.handleState(3, 0, 0);
		if (RaceScreen.instance != null && RaceScreen.instance.raceState != 1)
		{
			Util.pendingPause = true;
		}
	}
	
	public final void resumeGame() { 
		Util.paused = false;
	}
	public final void destroyApp(boolean unconditional) { }

	public final void finish() {
		Util.gameActive = false;
		notifyDestroyed();
	}
	
	public final void loadStrings(String resName) throws Exception {
		DataInputStream dis = new DataInputStream(GameMidlet.instance.getClass()
				.getResourceAsStream(resName));
		try {
			// The resource holds a big-endian int count followed by that many readUTF strings.
			strings = new String[dis.readInt()];
			for (int i = 0; i < strings.length; i++)
				strings[i] = dis.readUTF();
		} finally {
			dis.close();
		}
	}
	
	public static final String getString(int StringID) {
		if (strings == null)
			return "...";
		else {
			if (StringID < strings.length) {
				return strings[StringID];
			} else {
				return "";
			}
		}
	}
	
	/**
	 * Each entry of p fills the next "%U" from left to right, so "%U of %U" with {"3", "5"} gives
	 * "3 of 5"; entries left over after the placeholders run out change nothing.
	 */
	public static final String formatString(int StringID, String[] p) {
		String s = getString(StringID);
		
		if (p.length == 1) {
			s = replaceFirst(s, "%U", p[0]);
		} else {
			for (int i = 0; i < p.length; i++)
				s = replaceFirst(s, "%U", p[i]);
		}
		return s;
	}
	
	public static final String replaceFirst(String str, String what, String replacement) {
		String result = null;
		int n;
		if((n = str.indexOf(what)) != -1)
			result = str.substring(0, n) + replacement
			+ str.substring(n + what.length());
		else
			result = str;
		return result;
	}
	
	
}

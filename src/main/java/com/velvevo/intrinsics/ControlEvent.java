package com.velvevo.intrinsics;

/**
 * Simple class which contains all the possible control events (touch events,
 * keys, surface events etc)
 */
public class ControlEvent {
	/**
	 * Codes for eventType. Surface events are posted through addSystemEvent carrying only one of
	 * these codes.
	 */
	public final static int ce_KEY_EVENT = 0;
	public final static int ce_TOUCH_EVENT = 1;
	public final static int ce_RESUME_EVENT = 2;
	public final static int ce_PAUSE_EVENT = 3;
	public final static int ce_TRACKBALL_EVENT = 4;
	public final static int ce_CREATE_SURFACE_EVENT = 5;
	public final static int ce_DESTROY_SURFACE_EVENT = 6;
	public final static int ce_SET_FOCUS_EVENT = 7;
	public final static int ce_RESET_FOCUS_EVENT = 8;
	public final static int ce_CHANGE_SURFACE_EVENT = 9;

	public int eventType;
	public int keyCode;
	public int action_;
	public float x_;
	public float y_;
	public int pid_;
	public long eventTime_;
}

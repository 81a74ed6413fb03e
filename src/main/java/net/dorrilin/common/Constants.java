/*
 * Holds shared constants: view indices, fixed strings, and the names of broadcast actions;
 * ChooseDistrictBase listens for BROADCAST_LOG_IN.
 */
package net.dorrilin.common;

public abstract class Constants {
	
	public static final int CHILD_LOADING = 0;
	public static final int CHILD_CONTENT = 1;
	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static final String COMM_AUTH_TOKEN = "YOUR_COMM_AUTH_TOKEN";
	public static final String BOUNDARY = "---------------------------14737809831466499882746641449";
	

    public static final String BROADCAST_CHANGE_DISTRICT = "BROADCAST_CHANGE_DISTRICT";
    public static final String BROADCAST_LOG_OUT = "BROADCAST_LOG_OUT";
    /**
     * ChooseDistrictBase registers loginReceiver for this action and finishes when it arrives.
     */
    public static final String BROADCAST_LOG_IN = "BROADCAST_LOG_IN";
    
}

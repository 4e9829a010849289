/*
 * Measures named intervals in milliseconds for handshake debugging: startTiming records a start
 * time under a name, and stopTiming removes it and logs the elapsed time after the prefix. Both do
 * nothing unless Util.isDebugHndshk() returns true.
 */
package by.peltelin.net.tls;

import java.util.HashMap;
import java.util.Map;

public class TimingLog {
    private Map<String, Long> timings = new HashMap<String, Long>();
    private String pref;
    
    public TimingLog() {
        this("[]");
    }
    
    public TimingLog(String pref) {
        this.pref = pref;
    }
    
    protected void startTiming(String timingName) {
        if (!Util.isDebugHndshk()) {
            return;
        }
        
        timings.put(timingName, System.currentTimeMillis());
    }
    
    public void setPref(String pref) {
        this.pref = pref;
    }
    
    public String getPref() {
        return pref;
    }
    
    protected void stopTiming(String timingName) {
        if (!Util.isDebugHndshk()) {
            return;
        }
        
        if (timings.containsKey(timingName)) {
            // remove pairs each start with one stop; a second stop for the same name logs "not
            // found".
            long duration = System.currentTimeMillis() - timings.remove(timingName);
            Util.logHndshk(pref + "[" + timingName + "] " + duration);
        } else {
            Util.logHndshk(pref + "[" + timingName + "] not found");
        }
    }
}

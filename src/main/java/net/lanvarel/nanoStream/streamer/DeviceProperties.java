/*
 * Holds an integer bit-flag set tagged with a fixed VERSION of 1, starting at FLAG_NONE or a given
 * value and replaceable as a whole. Flags combine by OR, e.g. FLAG_VENC_VU | FLAG_VENC_2K is 3.
 */
package net.lanvarel.nanoStream.streamer;

public class DeviceProperties {
    
    public static final int FLAG_VENC_VU = 1;
    
    public static final int FLAG_VENC_2K = 2;
    
    public static final int FLAG_NONE = 0;
    
    public static final int VERSION = 1;
    
    private int flags = 0;
    
    public DeviceProperties(){
    	
    	flags = FLAG_NONE;
    }
    
    public DeviceProperties(int flags) {
    	
    	this.flags = flags;
    }

    public int getVersion(){
    
    	return VERSION;
    }
    
    public int getFlags(){
    	
    	return this.flags;
    }
    
    public void setFlags(int flags){
    	
    	this.flags = flags;
    }
    
    @Override
    public String toString(){
    	
    	return "Version: " + VERSION + " Value: " + flags;
    }
}

/*
 * Describes each fluorescent detector channel by display name, trigger channel index, voltage
 * index and a laser-1 flag.
 */
package model;

public enum FluorescentChannel {
    /**
     * The L1 and L2 entries of one FL share a name and a voltage index but differ in trigger index
     * (FL1 uses 2 and 3). Gen1 entries use trigger indexes 1 to 3, and UNKNOWN uses -1 for both
     * indexes with an empty name.
     */
    FL1_L1("FL-1",2,0, true),
    FL1_L2("FL-1",3,0, false),
    FL2_L1("FL-2",4, 1, true),
    FL2_L2("FL-2",5, 1, false),
    FL3_L1("FL-3",6, 2, true),
    FL3_L2("FL-3",7, 2, false),
    FL4_L1("FL-4",10, 4, true),
    FL4_L2("FL-4",11, 4, false),
    FL5_L1("FL-5",12, 5, true),
    FL5_L2("FL-5", 13, 5, false),
    FL1_Gen1("FL-1",1, 0, true),
    FL2_Gen1("FL-2",2, 1, true),
    FL3_Gen1("FL-3",3, 2, true),
    UNKNOWN("",-1,-1,false);


    private String channelName;
    private final int triggerChannelIndex;
    private boolean isLaser1;
    private final int voltageIndex;


    FluorescentChannel(String channelName, int triggerChannelIndex, int voltageIndex, boolean isLaser1){
        this.channelName = channelName;
        this.triggerChannelIndex = triggerChannelIndex;
        this.isLaser1 = isLaser1;
        this.voltageIndex = voltageIndex;
    }

    public String getChannelName(){
        return channelName;
    }

    public int getTriggerChannelIndex(){
        return triggerChannelIndex;
    }

    public boolean isLaser1() {return isLaser1;}

    public int getVoltageIndex() {
        return voltageIndex;
    }

}

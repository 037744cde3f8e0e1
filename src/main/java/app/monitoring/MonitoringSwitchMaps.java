/*
 * Turns MonitoringFrequency and MonitoringStatus constants into fixed case numbers, in arrays
 * indexed by each constant's ordinal(). Both arrays are filled once in the static initializer, so
 * code can branch on table[value.ordinal()] with 1 to 7 for frequency and 1 to 6 for status.
 */
package app.monitoring;

import com.example.webTest.monitoring.base.MonitoringFrequency;
import com.example.webTest.monitoring.base.MonitoringStatus;

public abstract class MonitoringSwitchMaps {
    /**
     * Example: EVERY_3_HOURS maps to 3 wherever its ordinal falls, and any frequency constant not
     * listed below keeps the default 0.
     */
    public static final int[] $SwitchMap$com$example$webTest$monitoring$base$MonitoringFrequency;
    public static final int[] $SwitchMap$com$example$webTest$monitoring$base$MonitoringStatus;

    static {
        // --- Frequency ---
        int[] frequencyMap = new int[MonitoringFrequency.values().length];
        // Each assignment sits in its own try. A constant missing from the enum at run time throws
        // NoSuchFieldError, which is swallowed, so that slot stays 0 while the rest still load.
        try {
            frequencyMap[MonitoringFrequency.EVERY_30_MIN.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            frequencyMap[MonitoringFrequency.EVERY_1_HOUR.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            frequencyMap[MonitoringFrequency.EVERY_3_HOURS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            frequencyMap[MonitoringFrequency.EVERY_6_HOURS.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            frequencyMap[MonitoringFrequency.EVERY_12_HOURS.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            frequencyMap[MonitoringFrequency.EVERY_24_HOURS.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            frequencyMap[MonitoringFrequency.EVERY_48_HOURS.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$example$webTest$monitoring$base$MonitoringFrequency = frequencyMap;

        // --- Status ---
        int[] statusMap = new int[MonitoringStatus.values().length];
        // Status numbers run from OK=1 to UNKNOWN=6 in the order written, and the array is sized
        // from values(), so any unlisted status reads 0.
        try {
            statusMap[MonitoringStatus.OK.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            statusMap[MonitoringStatus.WARNING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            statusMap[MonitoringStatus.ERROR.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            statusMap[MonitoringStatus.DOWN.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            statusMap[MonitoringStatus.CHANGED.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            statusMap[MonitoringStatus.UNKNOWN.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$example$webTest$monitoring$base$MonitoringStatus = statusMap;
    }
}

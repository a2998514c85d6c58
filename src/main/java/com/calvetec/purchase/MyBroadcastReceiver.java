package com.calvetec.purchase;

/**
 * Names of the preference keys under which SetAlarm stores an alarm and AlarmHandler reads it
 * back; each is followed by the alarm's id.
 */
public class MyBroadcastReceiver
{
    /**
     * Renaming any value orphans alarms already stored under the old key.
     */
    public static final String alarmDateString = "alarmDate";
    public static final String hasAlarmString = "hasAlarm";
    public static final String alarmTitleData = "alarmTitle";
    public static final String alarmBodyData = "alarmBody";
}

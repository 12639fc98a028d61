package com.zaltefen.cyberscript;

import java.util.HashMap;

/**
 * Reminder schedules of a user, stored as JSON in the user params
 */
public class UserSchedules {
    /** reminder time for each prescription number */
    public HashMap<String, String> ReminderTimes = new HashMap<>();
}

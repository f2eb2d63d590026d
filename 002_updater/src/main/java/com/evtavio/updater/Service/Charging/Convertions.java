/*
 * Shifts a voltage-derived percentage by the measured current to estimate the real battery level.
 * getCorrectedLevel first picks one of eight capacity bands, from below 2000 up to 8000 and above.
 * Two if-chains then pick a current step: the first handles positive current, the second negative
 * current, and zero or positive current returns the first chain's result. getUncalibrated applies
 * the same steps as the 4000 to 4999 band with no capacity input. Results are truncated to int.
 */
package com.evtavio.updater.Service.Charging;

public class Convertions {
    /*
     * Converts ITER to get real battery level.
     */
    public static int getCorrectedLevel(int batteryCapacity, int currentNow, double userBatLevel) {
        // Stays 0 unless current is positive, so a current of exactly 0 matches no step in the
        // first chain and every band returns 0.
        double level = 0;
        // Capacity bands use strict upper bounds, so 2000 falls into the below-3000 band.
        // ChargingManager passes the charge counter in mAh, and a capacity of 0 lands in this
        // first band.
        if (batteryCapacity < 2000) {
            // Current steps are strict too: exactly 1800 mA takes the 1500 step. In this band a
            // 1200 mA charge at 60% gives 60 - 30 = 30.
            if (currentNow > 1800) {
                level = userBatLevel - 40;
                if (level < 0) level = 0;
            } else if (currentNow > 1500) {
                level = userBatLevel - 35;
                if (level < 0) level = 0;
            } else if (currentNow > 1000) {
                level = userBatLevel - 30;
                if (level < 0) level = 0;
            } else if (currentNow > 500) {
                level = userBatLevel - 25;
                if (level < 0) level = 0;
            } else if (currentNow > 0) {
                level = userBatLevel - 23;
                if (level < 0) level = 0;
            }

            // In this band discharge lowers the level, and by less the harder the discharge: 50%
            // at -2000 mA gives 43, at -300 mA gives 30, never below 0.
            if (currentNow < -1800) {
                userBatLevel -= 7;
                if (userBatLevel < 0) userBatLevel = 0;
            } else if (currentNow < -1000) {
                userBatLevel -= 12;
                if (userBatLevel < 0) userBatLevel = 0;
            } else if (currentNow < -500) {
                userBatLevel -= 15;
                if (userBatLevel < 0) userBatLevel = 0;
            } else if (currentNow < 0) {
                userBatLevel -= 20;
                if (userBatLevel < 0) userBatLevel = 0;
            } else {
                // Zero or positive current replaces the input with the first chain's level.
                userBatLevel = level;
            }
        } else if (batteryCapacity < 3000) {
            if (currentNow > 1800) {
                level = userBatLevel - 30;
                if (level < 0) level = 0;
            } else if (currentNow > 1500) {
                level = userBatLevel - 25;
                if (level < 0) level = 0;
            } else if (currentNow > 1000) {
                level = userBatLevel - 20;
                if (level < 0) level = 0;
            } else if (currentNow > 500) {
                level = userBatLevel - 15;
                if (level < 0) level = 0;
            } else if (currentNow > 0) {
                level = userBatLevel - 10;
                if (level < 0) level = 0;
            }

            // Here discharge ranges from +5 below -1800 mA to -10 just under 0, clamped to 0..100.
            // From -1800 to -1001 mA the level is unchanged.
            if (currentNow < -1800) {
                userBatLevel += 5;
                if (userBatLevel > 100) userBatLevel = 100;
            } else if (currentNow < -1000) {
                userBatLevel -= 0;
                if (userBatLevel > 100) userBatLevel = 100;
            } else if (currentNow < -500) {
                userBatLevel -= 5;
                if (userBatLevel < 0) userBatLevel = 0;
            } else if (currentNow < 0) {
                userBatLevel -= 10;
                if (userBatLevel < 0) userBatLevel = 0;
            } else {
                userBatLevel = level;
            }
        } else if (batteryCapacity < 4000) {
            // Example for 3000 to 3999 mAh: 90% at 2000 mA gives 65. A step that goes below 0 is
            // clamped, so 10% at 2000 mA gives 0.
            if (currentNow > 1800) {
                level = userBatLevel - 25;
                if (level < 0) level = 0;
            } else if (currentNow > 1500) {
                level = userBatLevel - 20;
                if (level < 0) level = 0;
            } else if (currentNow > 1000) {
                level = userBatLevel - 15;
                if (level < 0) level = 0;
            } else if (currentNow > 500) {
                level = userBatLevel - 10;
                if (level < 0) level = 0;
            } else if (currentNow > 0) {
                level = userBatLevel - 5;
                if (level < 0) level = 0;
            }

            // From this band on, discharge never lowers the level and adds 5 more per band than
            // the band below, capped at 100. At -700 mA, 50% gives 55 here and 60 in the next
            // band.
            if (currentNow < -1800) {
                userBatLevel += 15;
                if (userBatLevel > 100) userBatLevel = 100;
            } else if (currentNow < -1000) {
                userBatLevel += 10;
                if (userBatLevel > 100) userBatLevel = 100;
            } else if (currentNow < -500) {
                userBatLevel += 5;
                if (userBatLevel > 100) userBatLevel = 100;
            } else if (currentNow < 0) {
                userBatLevel -= 0;
                if (userBatLevel < 0) userBatLevel = 0;
            } else {
                userBatLevel = level;
            }
        } else if (batteryCapacity < 5000) {
            if (currentNow > 1800) {
                level = userBatLevel - 20;
                if (level < 0) level = 0;
            } else if (currentNow > 1500) {
                level = userBatLevel - 15;
                if (level < 0) level = 0;
            } else if (currentNow > 1000) {
                level = userBatLevel - 10;
                if (level < 0) level = 0;
            } else if (currentNow > 500) {
                level = userBatLevel - 5;
                if (level < 0) level = 0;
            } else if (currentNow > 0) {
                level = userBatLevel;
                if (level < 0) level = 0;
            }

            if (currentNow < -1800) {
                userBatLevel += 20;
                if (userBatLevel > 100) userBatLevel = 100;
            } else if (currentNow < -1000) {
                userBatLevel += 15;
                if (userBatLevel > 100) userBatLevel = 100;
            } else if (currentNow < -500) {
                userBatLevel += 10;
                if (userBatLevel > 100) userBatLevel = 100;
            } else if (currentNow < 0) {
                userBatLevel += 5;
                if (userBatLevel > 100) userBatLevel = 100;
            } else {
                userBatLevel = level;
            }
        } else if (batteryCapacity < 6000) {
            if (currentNow > 1800) {
                level = userBatLevel - 15;
                if (level < 0) level = 0;
            } else if (currentNow > 1500) {
                level = userBatLevel - 10;
                if (level < 0) level = 0;
            } else if (currentNow > 1000) {
                level = userBatLevel - 5;
                if (level < 0) level = 0;
            } else if (currentNow > 500) {
                level = userBatLevel;
                if (level < 0) level = 0;
            } else if (currentNow > 0) {
                level = userBatLevel + 5;
                if (level > 100) level = 100;
            }

            if (currentNow < -1800) {
                userBatLevel += 25;
                if (userBatLevel > 100) userBatLevel = 100;
            } else if (currentNow < -1000) {
                userBatLevel += 20;
                if (userBatLevel > 100) userBatLevel = 100;
            } else if (currentNow < -500) {
                userBatLevel += 15;
                if (userBatLevel > 100) userBatLevel = 100;
            } else if (currentNow < 0) {
                userBatLevel += 10;
                if (userBatLevel > 100) userBatLevel = 100;
            } else {
                userBatLevel = level;
            }
        } else if (batteryCapacity < 7000) {
            if (currentNow > 1800) {
                level = userBatLevel - 10;
                if (level < 0) level = 0;
            } else if (currentNow > 1500) {
                level = userBatLevel - 5;
                if (level < 0) level = 0;
            } else if (currentNow > 1000) {
                level = userBatLevel;
                if (level < 0) level = 0;
            } else if (currentNow > 500) {
                level = userBatLevel + 5;
                if (level > 100) level = 100;
            } else if (currentNow > 0) {
                level = userBatLevel + 10;
                if (level > 100) level = 100;
            }

            if (currentNow < -1800) {
                userBatLevel += 30;
                if (userBatLevel > 100) userBatLevel = 100;
            } else if (currentNow < -1000) {
                userBatLevel += 25;
                if (userBatLevel > 100) userBatLevel = 100;
            } else if (currentNow < -500) {
                userBatLevel += 20;
                if (userBatLevel > 100) userBatLevel = 100;
            } else if (currentNow < 0) {
                userBatLevel += 15;
                if (userBatLevel > 100) userBatLevel = 100;
            } else {
                userBatLevel = level;
            }
        } else if (batteryCapacity < 8000) {
            if (currentNow > 1800) {
                level = userBatLevel - 5;
                if (level < 0) level = 0;
            } else if (currentNow > 1500) {
                level = userBatLevel;
                if (level < 0) level = 0;
            } else if (currentNow > 1000) {
                level = userBatLevel + 5;
                if (level > 100) level = 100;
            } else if (currentNow > 500) {
                level = userBatLevel + 10;
                if (level > 100) level = 100;
            } else if (currentNow > 0) {
                level = userBatLevel + 15;
                if (level > 100) level = 100;
            }

            if (currentNow < -1800) {
                userBatLevel += 35;
                if (userBatLevel > 100) userBatLevel = 100;
            } else if (currentNow < -1000) {
                userBatLevel += 30;
                if (userBatLevel > 100) userBatLevel = 100;
            } else if (currentNow < -500) {
                userBatLevel += 25;
                if (userBatLevel > 100) userBatLevel = 100;
            } else if (currentNow < 0) {
                userBatLevel += 20;
                if (userBatLevel > 100) userBatLevel = 100;
            } else {
                userBatLevel = level;
            }
        } else {
            // The top band raises the level for every positive current, by less the higher the
            // current: +3 above 1800 mA up to +20 at 500 mA or less. Discharge adds 25 to 40.
            if (currentNow > 1800) {
                level = userBatLevel + 3;
                if (level > 100) level = 100;
            } else if (currentNow > 1500) {
                level = userBatLevel + 5;
                if (level > 100) level = 100;
            } else if (currentNow > 1000) {
                level = userBatLevel + 10;
                if (level > 100) level = 100;
            } else if (currentNow > 500) {
                level = userBatLevel + 15;
                if (level > 100) level = 100;
            } else if (currentNow > 0) {
                level = userBatLevel + 20;
                if (level > 100) level = 100;
            }

            if (currentNow < -1800) {
                userBatLevel += 40;
                if (userBatLevel > 100) userBatLevel = 100;
            } else if (currentNow < -1000) {
                userBatLevel += 35;
                if (userBatLevel > 100) userBatLevel = 100;
            } else if (currentNow < -500) {
                userBatLevel += 30;
                if (userBatLevel > 100) userBatLevel = 100;
            } else if (currentNow < 0) {
                userBatLevel += 25;
                if (userBatLevel > 100) userBatLevel = 100;
            } else {
                userBatLevel = level;
            }
        }
        // The fraction is dropped, not rounded: 42.9 returns 42.
        return (int) userBatLevel;
    }
    
    /**
     * Uses the same current steps as the 4000 to 4999 band of getCorrectedLevel, with no capacity
     * input. For example, 50% at 1600 mA gives 35 and 50% at -1200 mA gives 65.
     */
    public static int getUncalibrated(int currentNow, double userBatLevel) {

        // As above, level stays 0 unless current is positive, so zero current returns 0.
        double level = 0;
        if (currentNow > 1800) {
            level = userBatLevel - 20;
            if (level < 0) level = 0;
        } else if (currentNow > 1500) {
            level = userBatLevel - 15;
            if (level < 0) level = 0;
        } else if (currentNow > 1000) {
            level = userBatLevel - 10;
            if (level < 0) level = 0;
        } else if (currentNow > 500) {
            level = userBatLevel - 5;
            if (level < 0) level = 0;
        } else if (currentNow > 0) {
            level = userBatLevel;
            if (level < 0) level = 0;
        }

        // Negative current adds to the level, capped at 100: 90% at -2000 mA gives 100.
        if (currentNow < -1800) {
            userBatLevel += 20;
            if (userBatLevel > 100) userBatLevel = 100;
        } else if (currentNow < -1000) {
            userBatLevel += 15;
            if (userBatLevel > 100) userBatLevel = 100;
        } else if (currentNow < -500) {
            userBatLevel += 10;
            if (userBatLevel > 100) userBatLevel = 100;
        } else if (currentNow < 0) {
            userBatLevel += 5;
            if (userBatLevel > 100) userBatLevel = 100;
        } else {
            userBatLevel = level;
        }
        return (int) userBatLevel;
    }
}

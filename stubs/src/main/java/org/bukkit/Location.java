// Stand-in for the Paper API's Location: a point in the one world of the stand-in server.
package org.bukkit;

import java.math.BigDecimal;

/**
 * Bukkit's Location also holds a world, yaw and pitch.
 */
public record Location(double x, double y, double z) {
    @Override
    public String toString() {
        return format(x) + " " + format(y) + " " + format(z);
    }

    private static String format(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }
}

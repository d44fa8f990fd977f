// Stand-in for the Paper API's ChatColor: the colour and format codes that DuckTeleport uses, as § codes.
package org.bukkit;

public enum ChatColor {
    GRAY('7'), GREEN('a'), RED('c'), GOLD('6'), YELLOW('e'), BOLD('l');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "§" + code;
    }
}

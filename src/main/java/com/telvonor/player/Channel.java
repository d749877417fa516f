/*
 * Mutable record for one channel: name, stream url, logo, numbering and alternate sources. A
 * channel can sit in several groups, with group as the primary one.
 */
package com.telvonor.player;

import java.util.ArrayList;
import java.util.List;

public class Channel {
    public String name = "";
    public String url  = "";
    public String group = "";
    public String logo = "";

    public String src = "";
    public String srcId = "";
    public int no = 0;
    public List<String> alt    = new ArrayList<>();
    public List<String> altSrc = new ArrayList<>();

    public Channel() {}

    /** 频道所属的全部分组；group 为主分组。 */
    public List<String> groups = new ArrayList<>();
    public String rawGroup = "";
    public String tvgId = "";

    public Channel(String name, String url, String group) {
        this.name = name;
        this.url = url;
        this.group = group;
    }

    /**
     * Trims the name, makes the first non-blank name the primary when none is set, and never adds
     * a duplicate. The constructor's group is not put in groups, so with new
     * Channel("A","u","News") then addGroup(" Sports "), group stays News and groups is [Sports].
     */
    public void addGroup(String g) {
        if (g == null) return;
        String t = g.trim();
        if (t.isEmpty()) return;
        if (group == null || group.trim().isEmpty()) group = t;
        if (!groups.contains(t)) groups.add(t);
    }

    public boolean inGroup(String g) {
        if (g == null) return false;
        String t = g.trim();
        if (t.isEmpty()) return false;
        // The primary group is checked separately because it may be absent from groups.
        if (t.equals(group == null ? "" : group.trim())) return true;
        return groups.contains(t);
    }
}

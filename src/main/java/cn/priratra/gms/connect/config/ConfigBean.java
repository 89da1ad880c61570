/*
 * Mutable shape of the config reply, in which data carries the list of tavern servers.
 */
package cn.priratra.gms.connect.config;

import java.util.List;

public class ConfigBean {
    public Data data;

    public static class Data {
        public List<String> tavernServers;
    }
}

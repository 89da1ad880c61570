package cn.priratra.gms.connect.config;

public class ConstantConfigure {
    public static final String API_SERVER = "https://rtc-api-dev.example";

    /**
     * The config last read by ConfigReader.
     */
    public static ConfigBean configBean;
}

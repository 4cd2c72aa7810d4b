package welbemex.kurogo.application;

public class LoginReturnUrl {
    public static final String loginReturnUrl = AppPrefs.getPackageName() + "://kgologin_return";
}

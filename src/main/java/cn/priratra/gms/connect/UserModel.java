/*
 * Tracks one user's login progress as a numeric state in an inner record: 0 is logged out, 10
 * logging in, 15 logged in, 20 disconnected and 5 failed. Transition methods set the state and
 * query methods compare it, some by range, so the numeric order matters.
 */
package cn.priratra.gms.connect;

public class UserModel {

    private UserInfo userInfo;      //保存用户信息

    public UserModel(){
        userInfo = new UserInfo();
    }

    public class UserInfo implements Cloneable{
        public String uid; //用户ID
        private int state;  //用户登录状态：0：未登录，10：登录中，15：登录成功, 20:登录断开   5：登录失败

        public UserInfo(){
            uid = "";
            state = 0;
        }

        @Override
        protected UserInfo clone() throws CloneNotSupportedException {
            return (UserInfo) super.clone();
        }
    }

    void logout(){
        if(userInfo != null){
            userInfo.state = 0;
            userInfo.uid = null;
        }
    }

    /**
     * Starts only from state 0. After a failure (5) canLogin is true, but this returns false until
     * logout resets the state.
     */
    public boolean startLogin(String uid){
        if(userInfo != null){
            if(isLogout()){
                //保存用户信息
                userInfo.uid = uid;
                userInfo.state = 10;
                return true;
            }
        }
        return false;
    }

    void loginSuccess(){
        if(userInfo != null){
            userInfo.state = 15;
        }
    }

    public void loginFailed() {
        if(userInfo != null){
            userInfo.state = 5;
        }
    }

    void loginDisconnect(){
        if(userInfo != null){
            userInfo.state = 20;
        }
    }


    public boolean isLogout(){
        if(userInfo != null){
            return userInfo.state == 0;
        }
        return true;
    }

    public boolean isLoginStart(){
        if(userInfo != null){
            return userInfo.state == 10;
        }
        return false;
    }

    /**
     * This is a range check, so a disconnected user (20) still counts as logged in.
     */
    public boolean isLogin(){
        if(userInfo != null){
            return userInfo.state >= 15;
        }
        return false;
    }

    //是否可以登录利用userinfo来判断，不利用断连状态进行判断，因为接口中会判断是否已经登录，如果调用登录接口时已经登录，那么就不会去建立连接，
    //也就不会触发connect事件
    public boolean canLogin() {
        // True for both 0 and 5, so a failed login may be retried, while 10, 15 and 20 block it.
        if(userInfo != null) {
            return userInfo.state <= 5;
        }
        return false;
    }

    public boolean isloginFailed() {
        if(userInfo != null) {
            return userInfo.state == 5;
        }
        return true;
    }

    public  boolean isLoginDisconnect(){
        if(userInfo != null){
            return userInfo.state == 20;
        }
        return false;
    }

    /**
     * Returns a shallow copy so callers cannot change the tracked state; it returns null only if
     * cloning fails.
     */
    public UserInfo getUserInfo(){
        try {
            return userInfo.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return null;
    }
}

// Stand-in for the host platform: user facts for filter building (the current user).
package kd.bos.servicehelper.user;

public class UserService {

    public long getCurrentUserId() {
        return UserServiceHelper.getCurrentUserId();
    }
}

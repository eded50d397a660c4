// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.servicehelper.user;

/** The user values a filter may name (the current user); FilterBuilder is given one. */
public class UserService {
}

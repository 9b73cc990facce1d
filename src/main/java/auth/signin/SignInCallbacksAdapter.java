/*
 * Non-abstract subclass of SignInCallbacksStub that adds no members.
 */
package auth.signin;

@SuppressWarnings("unused")
public class SignInCallbacksAdapter extends SignInCallbacksStub {
}

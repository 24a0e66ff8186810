/*
 * An empty event type that carries no data and is told apart only by its class.
 */
package signin;

public class SignInRequested {
}

package lambda;

// Base class of the app's callback objects.
public abstract class LambdaBase {
}

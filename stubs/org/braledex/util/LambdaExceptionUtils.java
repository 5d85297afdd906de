// Stand-in for the outside utility library's helpers for lambdas that throw checked exceptions.
package org.braledex.util;

/**
 * Lets a lambda that throws a checked exception serve where a standard functional interface is needed.
 */
public final class LambdaExceptionUtils {

    private LambdaExceptionUtils() {
    }

    /**
     * @param function a function that may throw a checked exception
     * @param <T> the argument type
     * @param <R> the result type
     * @param <E> the checked exception, rethrown unchanged by the returned function
     * @return the same function as a {@link java.util.function.Function}
     * @throws E never here, but declared so that the caller can catch what the returned function rethrows
     */
    public static <T, R, E extends Exception> java.util.function.Function<T, R> rethrowFunction(
            Function<T, R, E> function) throws E {
        return value -> {
            try {
                return function.apply(value);
            } catch (Exception e) {
                throw LambdaExceptionUtils.<RuntimeException>unchecked(e);
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static <X extends Exception> X unchecked(Exception e) throws X {
        throw (X) e;
    }
}

/*
 * A single-thread executor, so disk tasks run one at a time in the order they were submitted.
 */
package app.shared.core;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** The app's shared executors. */
public class AppState {
    public final Executor diskIO = Executors.newSingleThreadExecutor();
}

package in.dragonbra.javasteam.types;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/** Stand-in for JavaSteam's multi-reply job: all replies arrive together as one result set. */
public class AsyncJobMultiple<T> {
    private final CompletableFuture<ResultSet<T>> future;

    /**
     * Takes a ready future, whereas JavaSteam's job is built from a client, job id and finish
     * condition.
     */
    public AsyncJobMultiple(CompletableFuture<ResultSet<T>> future) {
        this.future = future;
    }

    public CompletableFuture<ResultSet<T>> toFuture() {
        return future;
    }

    /** The replies of one job. */
    public static class ResultSet<T> {
        private final boolean complete;
        private final boolean failed;
        private final List<T> results;

        public ResultSet(boolean complete, boolean failed, List<T> results) {
            this.complete = complete;
            this.failed = failed;
            this.results = results;
        }

        public boolean getComplete() {
            return complete;
        }

        public boolean getFailed() {
            return failed;
        }

        public List<T> getResults() {
            return results;
        }
    }
}

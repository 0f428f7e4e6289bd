package in.dragonbra.javasteam.types;

import java.util.concurrent.CompletableFuture;

/** Stand-in for JavaSteam's single-reply job: the reply arrives through a future. */
public class AsyncJobSingle<T> {
    private final CompletableFuture<T> future;

    public AsyncJobSingle(CompletableFuture<T> future) {
        this.future = future;
    }

    public CompletableFuture<T> toFuture() {
        return future;
    }
}

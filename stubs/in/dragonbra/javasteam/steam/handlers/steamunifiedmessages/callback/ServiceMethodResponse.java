package in.dragonbra.javasteam.steam.handlers.steamunifiedmessages.callback;

import in.dragonbra.javasteam.enums.EResult;

/** Stand-in for JavaSteam's reply to a service method call: the result and the reply body's builder. */
public class ServiceMethodResponse<T> {
    private final EResult result;
    private final T body;

    public ServiceMethodResponse(EResult result, T body) {
        this.result = result;
        this.body = body;
    }

    public EResult getResult() {
        return result;
    }

    public T getBody() {
        return body;
    }
}

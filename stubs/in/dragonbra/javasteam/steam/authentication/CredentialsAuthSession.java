package in.dragonbra.javasteam.steam.authentication;

import in.dragonbra.javasteam.enums.EResult;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesAuthSteamclient.CAuthentication_AllowedConfirmation;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesAuthSteamclient.EAuthSessionGuardType;
import in.dragonbra.javasteam.standin.SteamFolder;
import in.dragonbra.javasteam.standin.SteamNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

/**
 * Stand-in for JavaSteam's pending password sign-in. The account's "guard" decides what may finish it:
 * none (polling alone), email or device (a code), approve (an approval, i.e. the file
 * accounts/NAME.approved appearing; device also allows it).
 */
public class CredentialsAuthSession {
    private final SteamFolder folder;
    private final String accountName;
    private final Properties account;
    private final String guard;
    private volatile boolean approved;

    CredentialsAuthSession(SteamFolder folder, String accountName, Properties account) {
        this.folder = folder;
        this.accountName = accountName;
        this.account = account;
        guard = account.getProperty("guard", "none");
    }

    public List<CAuthentication_AllowedConfirmation> getAllowedConfirmations() {
        List<CAuthentication_AllowedConfirmation> allowed = new ArrayList<>();
        if (guard.equals("email")) {
            allowed.add(confirmation(EAuthSessionGuardType.k_EAuthSessionGuardType_EmailCode,
                    account.getProperty("email", "")));
        } else if (guard.equals("device")) {
            allowed.add(confirmation(EAuthSessionGuardType.k_EAuthSessionGuardType_DeviceCode, ""));
            allowed.add(confirmation(EAuthSessionGuardType.k_EAuthSessionGuardType_DeviceConfirmation, ""));
        } else if (guard.equals("approve")) {
            allowed.add(confirmation(EAuthSessionGuardType.k_EAuthSessionGuardType_DeviceConfirmation, ""));
        } else {
            allowed.add(confirmation(EAuthSessionGuardType.k_EAuthSessionGuardType_None, ""));
        }
        return allowed;
    }

    private static CAuthentication_AllowedConfirmation confirmation(EAuthSessionGuardType type, String message) {
        return CAuthentication_AllowedConfirmation.newBuilder().setConfirmationType(type)
                .setAssociatedMessage(message).build();
    }

    public float getPollingInterval() {
        // The interval comes from the account's poll_interval property, one second by default,
        // whereas JavaSteam takes it from Steam's reply when the session begins.
        return Float.parseFloat(account.getProperty("poll_interval", "1"));
    }

    public CompletableFuture<Void> sendSteamGuardCode(String code, EAuthSessionGuardType codeType) {
        // The code is checked against the account's code property here instead of being sent to
        // Steam as JavaSteam does; a match marks the session approved for the next poll.
        return CompletableFuture.supplyAsync(() -> SteamNetwork.unchecked(() -> {
            boolean email = codeType == EAuthSessionGuardType.k_EAuthSessionGuardType_EmailCode;
            if (!guard.equals(email ? "email" : "device") || !account.getProperty("code", "").equals(code)) {
                throw new AuthenticationException("Steam Guard code rejected",
                        email ? EResult.InvalidLoginAuthCode : EResult.TwoFactorCodeMismatch);
            }
            approved = true;
            return null;
        }), SteamNetwork.EXECUTOR);
    }

    /** Completes with null while the sign-in still waits for a code or an approval. */
    public CompletableFuture<AuthPollResult> pollAuthSessionStatus() {
        return CompletableFuture.supplyAsync(() -> SteamNetwork.unchecked(() -> {
            boolean approval = (guard.equals("device") || guard.equals("approve")) && folder.takeApproval(accountName);
            if (!approved && !guard.equals("none") && !approval) return null;
            return new AuthPollResult(accountName, folder.refreshToken(accountName, account));
        }), SteamNetwork.EXECUTOR);
    }
}

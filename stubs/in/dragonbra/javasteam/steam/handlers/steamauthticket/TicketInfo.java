package in.dragonbra.javasteam.steam.handlers.steamauthticket;

/** Stand-in for JavaSteam's issued ticket; closing it cancels the ticket with Steam. */
public class TicketInfo implements AutoCloseable {
    private final byte[] ticket;
    private final long ticketCRC;
    private final Runnable cancel;

    public TicketInfo(byte[] ticket, long ticketCRC, Runnable cancel) {
        this.ticket = ticket;
        this.ticketCRC = ticketCRC;
        this.cancel = cancel;
    }

    public byte[] getTicket() {
        return ticket;
    }

    /** The name the library's compiled form gives this member, as the callers use it. */
    public long getTicketCRC$javasteam() {
        return ticketCRC;
    }

    @Override
    public void close() {
        cancel.run();
    }
}

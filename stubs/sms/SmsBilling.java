package sms;

/**
 * Stand-in for the operator's SMS billing service, which is not part of this program: no message
 * is sent and every purchase is answered as unpaid.
 */
public final class SmsBilling {
    public static boolean answer = false;

    /**
     * Asks to charge the phone for one item; true when it was paid.
     */
    public static boolean buy(String item) {
        return answer;
    }
}

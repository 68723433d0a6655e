/*
 * Runs a few library jobs and prints each result: formatting and parsing prices and money amounts,
 * checking two logins, the next trading open shown in the server zone, and changes to a small set
 * of enum values.
 */
import com.fenvetro.enumerable.Enumerable;
import com.fenvetro.enumerable.EnumerableSet;
import com.fenvetro.enumerable.EnumerableSet64;
import com.fenvetro.tos.qdext.DoubleFormat;
import com.fenvetro.tos.util.CodeUtil;
import com.fenvetro.tos.util.TimeDef;

import java.time.Instant;

/**
 * A caller of a few of the library's jobs; run it as the README says.
 */
public class Example {

    /**
     * Implements Enumerable with only uclass(), because every Java enum already has ordinal() and
     * name().
     */
    enum Side implements Enumerable<Side> {
        BUY, SELL, SHORT;

        public Class<Side> uclass() {
            return Side.class;
        }
    }

    public static void main(String[] args) {
        System.out.println("price 1234.5:        " + DoubleFormat.PRICE.format(1234.5));
        System.out.println("money -1234.5:       " + DoubleFormat.MONEY.format(-1234.5));
        System.out.println("parse \"($1,234.50)\": " + DoubleFormat.MONEY.parse("($1,234.50)"));

        // A null result counts as a valid login, and anything else is printed as it is.
        String login = CodeUtil.isValidLogin("trader@desk");
        System.out.println("login trader@desk:   " + (login == null ? "valid" : login));
        System.out.println("login bad#login:     " + CodeUtil.isValidLogin("bad#login"));

        long open = TimeDef.nextOccurence(TimeDef.BEGIN_TRADING);
        System.out.println("next trading open:   " +
            Instant.ofEpochMilli(open).atZone(TimeDef.SERVER.getZoneId()));

        // After SHORT is added and SELL removed, the set holds BUY and SHORT, so contains SELL is
        // false, and ordinal 2 finds SHORT.
        EnumerableSet<Side> sides = EnumerableSet64.of(Side.SELL, Side.BUY);
        sides.add(Side.SHORT);
        sides.remove(Side.SELL);
        System.out.println("sides:               " + sides + ", contains SELL: " + sides.contains(Side.SELL)
            + ", ordinal 2: " + sides.findByOrdinal(2));
    }
}

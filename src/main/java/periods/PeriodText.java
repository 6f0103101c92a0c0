package periods;

import java.util.Locale;

/**
 * A billing period's unit as shown to the user. Takes a RevenueCat period unit name ("MONTH") or
 * an ISO 8601 period ("P1M"), whose last letter is its unit; both give "month". Anything else
 * gives "".
 */
public class PeriodText {
    private final String unit;

    private PeriodText(String unit) {
        this.unit = unit;
    }

    public static PeriodText from(String value) {
        if (value == null || value.isEmpty()) {
            return new PeriodText("");
        }
        if (value.startsWith("P")) {
            switch (value.charAt(value.length() - 1)) {
                case 'D': return new PeriodText("day");
                case 'W': return new PeriodText("week");
                case 'M': return new PeriodText("month");
                case 'Y': return new PeriodText("year");
                default: return new PeriodText("");
            }
        }
        switch (value) {
            case "DAY":
            case "WEEK":
            case "MONTH":
            case "YEAR":
                return new PeriodText(value.toLowerCase(Locale.ROOT));
            default:
                return new PeriodText("");
        }
    }

    public String label() {
        return unit;
    }
}

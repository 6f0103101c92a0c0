package periods;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A trial length from its ISO 8601 period: "P7D" gives "7 days", "P1M" gives "1 month". Anything
 * not of the form P<number><unit> gives "".
 */
public class TrialDurationText {
    private static final Pattern ISO_PERIOD = Pattern.compile("P(\\d+)[DWMY]");

    private final String text;

    private TrialDurationText(String text) {
        this.text = text;
    }

    public static TrialDurationText from(String iso) {
        Matcher matcher = ISO_PERIOD.matcher(iso == null ? "" : iso);
        if (!matcher.matches()) {
            return new TrialDurationText("");
        }
        int count = Integer.parseInt(matcher.group(1));
        String unit = PeriodText.from(iso).label();
        return new TrialDurationText(count + " " + unit + (count == 1 ? "" : "s"));
    }

    public String label() {
        return text;
    }
}

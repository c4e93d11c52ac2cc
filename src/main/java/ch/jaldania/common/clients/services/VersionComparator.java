package ch.jaldania.common.clients.services;

public class VersionComparator {

    /**
     * Compares dotted versions part by part, numerically: 1.10 is newer than 1.9, and 1.0 equals 1.
     * Only the leading digits of a part count (1.2.3-beta equals 1.2.3).
     *
     * @return negative, zero or positive as the first version is older than, equal to or newer than the second
     */
    public static int compare(String first, String second) {
        String[] firstParts = first.split("\\.");
        String[] secondParts = second.split("\\.");
        for (int i = 0; i < Math.max(firstParts.length, secondParts.length); i++) {
            int comparison = Long.compare(number(firstParts, i), number(secondParts, i));
            if (comparison != 0) {
                return comparison;
            }
        }
        return 0;
    }

    private static long number(String[] parts, int index) {
        String digits = index < parts.length ? parts[index].trim().replaceFirst("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}

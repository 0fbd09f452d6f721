package lish.model.finance;

/**
 * The level of a reminder for an overdue invoice.
 */
public enum DunningLevel {
	reminder, firstDunning, secondDunning, lastDunning;
}

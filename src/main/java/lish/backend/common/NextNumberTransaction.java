/*
 * Hands out document numbers per NumberType from one stored Numbering row. It reads that row or
 * creates it, formats prefix plus counter, and stores the counter one higher, so each call uses up
 * one number.
 */
package lish.backend.common;

import java.util.List;

import lish.model.common.Numbering;
import lish.model.common.Numbering.NumberType;

import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;

/**
 * Gives the next number of the type (prefix and counter) and counts up. A type without a
 * numbering yet starts at 1000.
 */
public class NextNumberTransaction implements Transaction<String> {
	private static final long serialVersionUID = 1L;

	public static final int FIRST_NUMBER = 1000;

	private final NumberType numberType;

	public NextNumberTransaction(NumberType numberType) {
		this.numberType = numberType;
	}

	@Override
	public String execute() {
		List<Numbering> numberings = find(Numbering.class, By.field(Numbering.$.numberType, numberType));
		Numbering numbering;
		if (numberings.isEmpty()) {
			numbering = new Numbering();
			numbering.numberType = numberType;
			numbering.nextNumber = FIRST_NUMBER;
			numbering.id = (Integer) insert(numbering);
		} else {
			numbering = numberings.get(0);
		}
		// A null prefix gives the bare counter: the first call for a new type returns "1000" and
		// leaves 1001 stored.
		String number = (numbering.prefix != null ? numbering.prefix : "") + numbering.nextNumber;
		numbering.nextNumber = numbering.nextNumber + 1;
		update(numbering);
		return number;
	}
}

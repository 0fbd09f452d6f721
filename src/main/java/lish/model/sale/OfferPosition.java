/*
 * Holds one line of an offer. The line is booked to the article's revenue account when one is set,
 * and otherwise to the unspecified revenue account.
 */
package lish.model.sale;

import lish.model.document.BusinessPosition;
import lish.model.finance.Account;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;

public class OfferPosition extends BusinessPosition<OfferPosition, Offer> {
	public static final OfferPosition $ = Keys.of(OfferPosition.class);

	@NotEmpty
	public Offer offer;

	@Override
	public OfferPosition getKeys() {
		return $;
	}

	@Override
	public OfferPosition getPosition() {
		// On the key object this returns a key for the "position" method, otherwise the instance.
		if (Keys.isKeyObject(this))
			return Keys.methodOf(this, "position");
		else
			return this;
	}

	@Override
	public Offer getDocument() {
		return offer;
	}

	@Override
	public void setDocument(Offer offer) {
		this.offer = offer;
	}

	@Override
	public Account getAccount() {
		// A line without an article, without an article base or without a revenue account goes to
		// revenueUnspecified.
		return article != null && article.articleBase != null && article.articleBase.accountRevenue != null ? article.articleBase.accountRevenue : Account.get().revenueUnspecified;
	}
}

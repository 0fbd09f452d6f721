/*
 * Represents one line of a sale with the sold quantity, the delivered or done quantity, a revenue
 * account and a final value in base currency, plus transient return fields used only for entry.
 * The account defaults to the unspecified revenue account when the position joins a sale, and it
 * is replaced by the article's revenue account when an article with one is set. updateValue
 * derives the stored value from the displayed value, a reduction factor, the sale's exchange rate
 * and, if needed, VAT. Validation adds serial number checks and, for article positions, a required
 * account.
 */
package lish.model.sale;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.frontend.document.Calculation;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.common.ExchangeRate;
import lish.model.document.BusinessPosition;
import lish.model.finance.Account;
import lish.model.stock.StockItem;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Visible;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.sql.EmptyObjects;

public class SalePosition extends BusinessPosition<SalePosition, Sale> implements Validation {

	public static final SalePosition $ = Keys.of(SalePosition.class);

	@NotEmpty
	public Sale sale;

	public Boolean optional = false;

	public StockItem stockItem;

	@Decimal(value = 3, minDecimals = 0)
	@Comment("Kann die ausgelieferte Menge sein oder die erledigte Menge (bei Service)")
	public BigDecimal qtyDone;

	@Comment("Wird bei Verrechnung über Positionen hochgezezählt. Wenn ein Teilbetrag des Auftrages verrechnet wird kann dieser Wert eventuell nicht bestimmt werden. Auch bei Stornierungen kann dieser Wert ev nicht berechnet werden. Dieser Wert ist somit nur informativ und darf nicht für weitere Berechnungen verwendet werden.")
	public BigDecimal qtyInvoiced = BigDecimal.ZERO;

	@Decimal(2)
	@Comment("Der fertig berechnete Wert dieser Position. Ist immer in Basiswährung nicht wie die anderen Werte, die in Währung des Verkaufs angegeben sind. Auch Total-Rabatte sind hier eingerechnet!")
	public BigDecimal value;

	@Visible("accountVisible")
	public Account account;

	public boolean accountVisible() {
		// The account field is shown only when the owning sale books revenue per position; without
		// a sale it stays hidden.
		return sale != null && sale.accountByPosition;
	}

	// connections ++++++++++++++++++

	public transient List<DeliveryPosition> deliveryPositions;

	// returns ++++++++++++++++++++++

	@Decimal(value = 3, minDecimals = 0)
	public transient BigDecimal qtyReturn;

	@Visible("hasQtyReturn")
	@Decimal(2)
	public transient BigDecimal priceReturn;

	@Override
	public SalePosition getKeys() {
		return $;
	}

	@Override
	public SalePosition getPosition() {
		// On the key object the call is turned into a key for the "position" method, so queries
		// and forms can refer to it; on a real instance the position is the object itself.
		if (Keys.isKeyObject(this))
			return Keys.methodOf(this, "position");
		else
			return this;
	}

	@Override
	public Sale getDocument() {
		return sale;
	}

	@Override
	public void setDocument(Sale sale) {
		this.sale = sale;
		// Only an unset account gets the default, so an account already chosen by setArticle or by
		// the user survives reattaching the position to a sale.
		if (this.account == null) {
			this.account = Account.get().revenueUnspecified;
		}
    }

	@Visible("hasQtyReturn")
	@Size(255)
	public transient String retour = "Retour";

	@Visible("hasQtyReturn")
	@Decimal(2)
	public BigDecimal getReturnValue() {
		// The key object form declares that returnValue depends on qtyReturn and priceReturn, so
		// the displayed value can be recomputed when either changes.
		if (Keys.isKeyObject(this))
			return Keys.methodOf(this, "returnValue", qtyReturn, priceReturn);
		else {
			// The result is negated because a return reduces the sale, e.g. qtyReturn 2 and
			// priceReturn 5.00 give -10.00; without a nonzero quantity or a valid price it is
			// zero.
			if (hasQtyReturn() && InvalidValues.isValid(priceReturn)) {
				return Calculation.multiply(qtyReturn, priceReturn).negate();
			} else {
				return BigDecimal.ZERO;
			}
		}
	}

	@Override
	public List<ValidationMessage> validate() {
		List<ValidationMessage> messages = new ArrayList<>();
		messages.addAll(super.validate());
		validateSerialNumbers(messages, $.serialNumbers, serialNumbers, availableSerialNumbers);
		// Only article positions need an account; other position types pass without one.
		if (type == PositionType.article) {
			Validation.validateNotEmpty(this, messages, $.account);
		}
		return messages;
	}

	@Override
	public boolean serialNumbersVisible() {
		ArticleBase.SerialNumberHandling serialNumberHandling = getSerialNumberHandling();
		// Serial numbers are offered only when a quantity is entered and the article uses some
		// serial number handling other than none.
		return !EmptyObjects.isEmpty(qty) && serialNumberHandling != null && serialNumberHandling != ArticleBase.SerialNumberHandling.none;
	}

	public boolean hasQtyReturn() {
		// Zero counts as no return, just like an invalid or unset quantity.
		return InvalidValues.isValid(qtyReturn) && qtyReturn.signum() != 0;
	}

    public void updateValue(BigDecimal reductionFactor) {
        // Steps run in a fixed order: reduction, then currency conversion, then VAT. E.g. display
        // value 100, factor 0.9 and rate 1.1 give 90, then 99 before any VAT step.
        value = Calculation.multiply(getDisplayValue(), reductionFactor);

        BigDecimal exchangeRate = ExchangeRate.get(getDocument().currency);
        value = Calculation.multiply(value, exchangeRate);

        // A null pricesInclVat is treated like false, so the value is then passed through
        // calcPriceIncl with the position's VAT percent.
        if (!Boolean.TRUE.equals(getDocument().pricesInclVat)) {
        	value = Calculation.calcPriceIncl(value, getVatPercent());
        }
    }

	@Override
	public Account getAccount() {
		return account;
	}

	/**
	 * The revenue of an article is booked on the revenue account of the article.
	 */
	@Override
	public void setArticle(Article article, BigDecimal qty) {
		super.setArticle(article, qty);
		// If the article has no revenue account, the account already on the position is kept
		// rather than cleared.
		if (article != null && article.articleBase.accountRevenue != null) {
			account = article.articleBase.accountRevenue;
		}
	}
}

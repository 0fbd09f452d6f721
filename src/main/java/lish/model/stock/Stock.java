package lish.model.stock;

import java.util.ArrayList;
import java.util.List;

import lish.model.common.Dbo;

import org.minimalj.backend.Backend;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.View;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.SelfReferenceAllowed;
import org.minimalj.model.annotation.Searched;
import org.minimalj.model.annotation.Size;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;

/**
 * A stock or a place within a stock.
 */
public class Stock extends Dbo implements Rendering {

	public static final Stock $ = Keys.of(Stock.class);

	public Integer id;

	@Size(255)
	@NotEmpty
	@Searched
	public String name;

	@NotEmpty
	public StockType type = StockType.stock;

	@Comment("Bei einem Lagerplatz das Lager, zu dem er gehört")
	public StockRef stock;

	public static enum StockType {
		stock, place, intake, picking
	}

	@Override
	public CharSequence render() {
		return name;
	}

	@SelfReferenceAllowed
	public static class StockRef extends Dbo implements View<Stock>, Rendering {

		public static final StockRef $ = Keys.of(StockRef.class);

		public Integer id;

		@Size(255)
		public String name;

		public StockType type;

		public StockRef stock;

		/**
		 * For a place the stock it belongs to, otherwise this stock itself.
		 */
		public StockRef getStock() {
			return type == StockType.place && stock != null ? stock : this;
		}

		@Override
		public String render() {
			return name;
		}

		/**
		 * Active stocks of the given types (all types if none given), ordered by id.
		 */
		public static List<StockRef> getActives(StockType... types) {
			Criteria criteria = $.active();
			if (types.length > 0) {
				Criteria typeCriteria = By.field($.type, types[0]);
				for (int i = 1; i < types.length; i++) {
					typeCriteria = typeCriteria.or(By.field($.type, types[i]));
				}
				criteria = criteria.and(typeCriteria);
			}
			return new ArrayList<>(Backend.find(StockRef.class, criteria.order($.id)));
		}

		/**
		 * The one active stock or place, or null when there are none or several.
		 */
		public static StockRef getOnlyAvailableStock() {
			List<StockRef> stocks = getActives(StockType.stock, StockType.place);
			return stocks.size() == 1 ? stocks.get(0) : null;
		}
	}
}

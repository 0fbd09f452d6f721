/*
 * Moves articles between two stocks. Both fromStock and toStock are required, the number is
 * searchable, and the status can be open, processing or closed, starting open for a new
 * relocation. Positions hold the articles and quantities.
 */
package lish.model.stock;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lish.model.common.DboBase;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Searched;
import org.minimalj.model.annotation.Size;

/**
 * Moving articles from one stock to another. Each position is booked as a relocation StockTrx.
 */
public class Relocation extends DboBase {

	public static final Relocation $ = Keys.of(Relocation.class);

	public Integer id;

	@Size(32)
	@Searched
	public String number;

	@NotEmpty
	public LocalDate date;

	@NotEmpty
	public Stock.StockRef fromStock;

	@NotEmpty
	public Stock.StockRef toStock;

	@NotEmpty
	public RelocationStatus status = RelocationStatus.open;

	public List<RelocationPosition> positions = new ArrayList<>();

	public static enum RelocationStatus {
		open, processing, closed
	}
}

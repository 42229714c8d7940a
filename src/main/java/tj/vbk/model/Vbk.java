package tj.vbk.model;

/**
 * One row of the VBK table: the code, whose first three digits select the region, and the
 * Russian and Tajik names.
 */
public class Vbk {

	private final String kod;
	private final String nazvanie_ru;
	private final String nazvanie_tj;

	public Vbk(String kod, String nazvanie_ru, String nazvanie_tj) {
		this.kod = kod;
		this.nazvanie_ru = nazvanie_ru;
		this.nazvanie_tj = nazvanie_tj;
	}

	public String getKod() {
		return kod;
	}

	public String getNazvanie_ru() {
		return nazvanie_ru;
	}

	public String getNazvanie_tj() {
		return nazvanie_tj;
	}
}

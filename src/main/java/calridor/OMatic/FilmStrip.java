package calridor.OMatic;

/**
 * This represents the FilmStrip of effect view of effects and border.
 */
public interface FilmStrip {

	void init();

	void select(int selection);

	void changeEffectType(int type, int selection);

	void onDataSetChanged(int selection);

	void onThumbsLoaded();

	void setSelectionChangedListener(SelectionChangedListener listener);

	/**
	 * EffectsActivity maps onSelect to applying an effect, onDeselect to cancelling, and
	 * onSelectMore to opening the store.
	 */
	public interface SelectionChangedListener {
		void onDeselect();
		void onSelect(int selection);
		void onSelectMore(int position);
	}
}

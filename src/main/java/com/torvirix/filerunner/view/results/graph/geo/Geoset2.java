/*
 * A panel for one visualization slot. It holds a combo to choose waypoint, heatmap or trip, plus
 * the controls that the chosen type's handler builds. create() builds the panel inside the given
 * container under the slot id, and the handler returns the IGeoSetting that getSettings() exposes.
 * Choosing another type in the combo rebuilds the panel, seeded with the manager's newest saved
 * setting of that type that fits the previous result. Change listeners are told about handler
 * edits through runListeners() and are re-attached to each new combo model.
 */
package com.torvirix.filerunner.view.results.graph.geo;

import com.torvirix.filerunner.view.core.ILabel;
import com.torvirix.filerunner.view.core.TextListItem;
import com.torvirix.filerunner.view.results.MathBuilder;
import com.torvirix.filerunner.view.results.graph.GraphResult;
import com.torvirix.filerunner.view.results.graph.geo.options.FromToGeo;
import com.torvirix.filerunner.view.results.graph.geo.options.GeoType;
import com.torvirix.filerunner.view.results.graph.geo.options.IGeoSetting;
import com.torvirix.filerunner.view.results.graph.geo.options.IGeoTypeHandler;
import com.torvirix.filerunner.view.results.graph.geo.options.IconView;
import com.torvirix.filerunner.view.results.graph.geo.options.SingleGeo;
import com.siggemannen.binding.Binder;
import com.siggemannen.binding.ChangeListener;

import java.awt.CardLayout;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JPanel;

public class Geoset2 implements ILabel {

	/**
	 * Only ever cleared in removeSet(); nothing in this class adds to it.
	 */
	private final List<Binder.Presenter<TextListItem<Integer>>> presenters = new ArrayList<>();
	private Binder.Presenter<GeoType> iconCombo;
	private JPanel holder;
	private final Container container;
	private final List<ChangeListener> changeListeners = new ArrayList<>();
	private final String id;
	private IGeoSetting geo;
	private final IGeoManager manager;

	public Geoset2(final Container container, List<GraphResult> results, GraphResult previous,
			Optional<IGeoSetting> previousGraph, IGeoManager manager) {
		this(container, results, previous, previousGraph, null, manager);
	}
	
	public Geoset2(final Container container, List<GraphResult> results, GraphResult previous,
			Optional<IGeoSetting> previousGraph, String id, IGeoManager manager) {
		this.container = container;
		this.id = id;
		this.manager = manager;
		// Without a saved setting, the panel starts as a waypoint visualization.
		create(results, previous, previousGraph, previousGraph.map(IGeoSetting::getType).orElse(GeoType.WAYPOINT), id);
		if (previousGraph.isPresent()) {
			IGeoSetting setting = previousGraph.get();
			GeoType icon = setting.getType();
			((JComboBox<GeoType>) iconCombo.getBound()).setSelectedItem(icon);
		}
	}
	
	/**
	 * Callers must know the current type is waypoint or heatmap; a trip setting here fails the
	 * cast.
	 */
	public SingleGeo getAsSingleGeo() {
		return (SingleGeo) geo;
	}
	
	public FromToGeo getAsTripGeo() {
		return (FromToGeo) geo;
	}
	
	/**
	 * Any earlier panel is removed first, so one slot never shows two panels. A type change from
	 * the combo's action listener calls this again with a new combo and setting.
	 */
	private void create(List<GraphResult> results, GraphResult previous,
			Optional<IGeoSetting> initial, GeoType type, String id) {
		if (holder != null) {
			removeSet();
		}

		holder = new JPanel();
		holder.setLayout(new BoxLayout(holder, BoxLayout.Y_AXIS));

		container.remove(holder);
		// The id is used as the container constraint, which lets a CardLayout container show this
		// panel by id.
		container.add(id, holder);
		final IconView iv = new IconView();
		iv.getVisLabel().setText("Visualize #" + id + ":");
		
		iconCombo = Binder.bindToCombo(iv.getIconCombo(), Arrays.asList(GeoType.WAYPOINT, GeoType.HEATMAP, GeoType.TRIP));
		
		holder.add(iv);
		createSpace();
		
		((JComboBox<GeoType>) iconCombo.getBound()).setSelectedItem(type);

		final IGeoTypeHandler<IGeoSetting> h = type.getHandler();
		// The handler builds its controls into holder and receives runListeners so its edits reach
		// this object's listeners.
		geo = h.create(manager, holder, results, previous, initial, this::runListeners, id);
		
		iv.getIconCombo().addActionListener(e -> {
			// The panel is rebuilt only when the combo value differs from the current setting's
			// type, so re-selecting the same type does nothing.
			if (iconCombo.getValue() != geo.getType()) {
				create(results, previous, 
						manager.loadPrevious(previous, Optional.ofNullable(iconCombo.getValue())), iconCombo.getValue(), id);
				if (container.getLayout() instanceof CardLayout && id != null) {
					((CardLayout) container.getLayout()).show(container, id);
				}
			}
		});
		
		holder.revalidate();
		// The combo created above has a new model, so listeners registered on the old one must be
		// added to it again.
		refreshListeners();
	}
	
	private void createSpace() {
		holder.add(Box.createVerticalStrut(5));
	}

	public Optional<GeoType> getType() {
		return Optional.of(iconCombo.getValue());
	}
	
	public IGeoSetting getSettings() {
		return geo;
	}

	/**
	 * Detaches the panel from its current parent; holder must already be added to a container, or
	 * getParent() returns null and the removal fails.
	 */
	public void removeSet() {
		final Container parent = holder.getParent();
		parent.remove(holder);

		presenters.clear();
	}

	private void runListeners() {
		for(final ChangeListener changeListener : changeListeners) {
			changeListener.changed();
		}
	}

	/**
	 * The listener hears both handler edits and combo selection changes.
	 */
	public void addModelListener(final ChangeListener changeListener) {
		changeListeners.add(changeListener);
		iconCombo.getModel().addModelChangeListener(changeListener);
	}

	private void refreshListeners() {
		for(final ChangeListener changeListener : changeListeners) {
			iconCombo.getModel().addModelChangeListener(changeListener);
		}
	}

	public MathBuilder getMathBuilder() {
		// Only valid when the current setting offers a math builder; an empty Optional makes get()
		// throw.
		return (MathBuilder) geo.getMathBuilder().get();
	}
	
	public String getId() {
		return id;
	}

	@Override
	public String getLabel() {
		return id;
	}
	
}

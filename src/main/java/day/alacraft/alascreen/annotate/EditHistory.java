package day.alacraft.alascreen.annotate;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * The committed strokes and crop, as a line of states: every change (a stroke, a new crop, a
 * clear) is a step that undo takes back and redo puts again. A new change drops what could be
 * redone.
 */
public final class EditHistory {

	private record State(List<Stroke> strokes, Crop crop) {
	}

	private final Deque<State> undoable = new ArrayDeque<>();
	private final Deque<State> redoable = new ArrayDeque<>();
	private State current = new State(List.of(), null);

	/** What to apply to the shot. */
	public Markup markup() {
		return new Markup(current.strokes(), Optional.ofNullable(current.crop()));
	}

	/** The crop in force, or null. */
	public Crop crop() {
		return current.crop();
	}

	/** Sets the crop (null for none); the same crop again is no step. */
	public void crop(Crop crop) {
		if (!Objects.equals(crop, current.crop())) {
			push(new State(current.strokes(), crop));
		}
	}

	public List<Stroke> strokes() {
		return current.strokes();
	}

	public void draw(Stroke stroke) {
		List<Stroke> strokes = new ArrayList<>(current.strokes());
		strokes.add(stroke);
		push(new State(List.copyOf(strokes), current.crop()));
	}

	/** Takes back the last step; false when there is none. */
	public boolean undo() {
		if (undoable.isEmpty()) {
			return false;
		}
		redoable.push(current);
		current = undoable.pop();
		return true;
	}

	/** Puts back the last step undone; false when there is none. */
	public boolean redo() {
		if (redoable.isEmpty()) {
			return false;
		}
		undoable.push(current);
		current = redoable.pop();
		return true;
	}

	public boolean canUndo() {
		return !undoable.isEmpty();
	}

	public boolean canRedo() {
		return !redoable.isEmpty();
	}

	/** Drops every mark and the crop, as one step. */
	public void clear() {
		if (hasMarksOrCrop()) {
			push(new State(List.of(), null));
		}
	}

	public boolean hasMarksOrCrop() {
		return !current.strokes().isEmpty() || current.crop() != null;
	}

	private void push(State next) {
		undoable.push(current);
		redoable.clear();
		current = next;
	}
}

/*
 * Checks the EditHistory undo rules with one fixed stroke and one fixed crop.
 */
package day.alacraft.alascreen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import day.alacraft.alascreen.annotate.Crop;
import day.alacraft.alascreen.annotate.EditHistory;
import day.alacraft.alascreen.annotate.Stroke;
import day.alacraft.alascreen.annotate.Tool;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/** The undo line the pad's buttons and keys walk. */
class EditHistoryTest {

    private static final Stroke PEN = new Stroke(Tool.PEN, 0xFFFF5555, 0.01f, List.of(new Stroke.Point(0.1f, 0.1f)));
    private static final Crop CROP = new Crop(0.1f, 0.1f, 0.5f, 0.5f);

    @Test
    void clearIsOneStepAndTheSameCropAgainIsNone() {
        // Draw, crop, the same crop again and clear should make three undo steps. The first undo
        // brings back both crop and stroke, the second removes the crop, and the third removes the
        // stroke. A fourth step would mean the repeated crop counted.
        EditHistory edits = new EditHistory();
        edits.draw(PEN);
        edits.crop(CROP);
        edits.crop(CROP);
        edits.clear();
        assertFalse(edits.hasMarksOrCrop());

        assertTrue(edits.undo());
        assertEquals(Optional.of(CROP), edits.markup().crop());
        assertEquals(List.of(PEN), edits.markup().strokes());
        assertTrue(edits.undo());
        assertEquals(null, edits.crop());
        assertTrue(edits.undo());
        assertFalse(edits.canUndo());
    }

    @Test
    void aNewMarkDropsWhatCouldBeRedone() {
        // After the stroke is undone, redo is possible, but a new edit (here a crop) discards it.
        // Redo then returns false and the stroke stays gone.
        EditHistory edits = new EditHistory();
        edits.draw(PEN);
        edits.undo();
        assertTrue(edits.canRedo());
        edits.crop(CROP);
        assertFalse(edits.redo());
        assertTrue(edits.strokes().isEmpty());
    }
}

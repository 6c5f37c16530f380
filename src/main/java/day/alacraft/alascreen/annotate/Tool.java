package day.alacraft.alascreen.annotate;

/** The drawing tool a {@link Stroke} was made with. */
public enum Tool { ARROW, FRAME, PEN, REDACT }

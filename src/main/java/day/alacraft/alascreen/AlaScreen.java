package day.alacraft.alascreen;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Names shared by every loader's entry point. */
public final class AlaScreen {

    public static final Logger LOGGER = LoggerFactory.getLogger("alascreen");

    private AlaScreen() {
    }
}

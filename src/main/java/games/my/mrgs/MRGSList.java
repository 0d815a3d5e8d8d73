package games.my.mrgs;

import java.util.ArrayList;

/**
 * List of the SDK's requests and parsed JSON arrays.
 */
public class MRGSList extends ArrayList<Object> {
}

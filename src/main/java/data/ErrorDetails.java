package data;

import app.zalvovex.JsonObject;

/**
 * The fields of a server's error answer.
 */
public class ErrorDetails extends JsonObject {
}

/*
 * Receives the ContentItem passed when the content changes.
 */
package content;

import app.content.ContentItem;

public interface ContentListener {
    void onContentChanged(ContentItem item);
}

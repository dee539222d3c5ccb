/* Stand-in for the Cast framework's NotificationOptions: actions and target of the Cast notification. */
package com.google.android.gms.cast.framework.media;

import java.util.ArrayList;
import java.util.List;

public class NotificationOptions {

	private List<String> actions = new ArrayList<String>();
	private String targetActivityClassName;

	public static class Builder {
		private final NotificationOptions options = new NotificationOptions();

		public Builder setActions(List<String> actions, int[] compatActionIndices) {
			// Only the index range is checked; the Cast SDK also limits how many actions and
			// compact indices there may be.
			for (int index : compatActionIndices) {
				if (index < 0 || index >= actions.size()) throw new IllegalArgumentException("index out of range: " + index);
			}
			options.actions = new ArrayList<String>(actions);
			return this;
		}

		public Builder setTargetActivityClassName(String className) {
			options.targetActivityClassName = className;
			return this;
		}

		public NotificationOptions build() {
			return options;
		}
	}
}

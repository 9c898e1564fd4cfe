package com.obvavik.publishapi.publish;

import org.jspecify.annotations.Nullable;

/** The type of each message in the log */
public enum MessageType {
  /**
   * The string returned by toString is the type name read from message elements and matched by
   * fromString. Lower priority numbers mark the more severe types: ERROR and FAIL are 0, DEBUG is
   * 4.
   */
  TARGETSTART {
    @Override
    public String toString() {
      return "target-start";
    }

    @Override
    public int getPriority() {
      return 2;
    }
  },
  TARGETEND {
    @Override
    public String toString() {
      return "target-end";
    }

    @Override
    public int getPriority() {
      return 2;
    }
  },
  INFO {
    @Override
    public String toString() {
      return "info";
    }

    @Override
    public int getPriority() {
      return 2;
    }
  },
  WARN {
    @Override
    public String toString() {
      return "warn";
    }

    @Override
    public int getPriority() {
      return 1;
    }
  },
  DEBUG {
    @Override
    public String toString() {
      return "debug";
    }

    @Override
    public int getPriority() {
      return 4;
    }
  },
  INPROGRESS {
    @Override
    public String toString() {
      return "in-progress";
    }

    @Override
    public int getPriority() {
      return 3;
    }
  },
  COMPLETE {
    @Override
    public String toString() {
      return "complete";
    }

    @Override
    public int getPriority() {
      return 2;
    }
  },
  ERROR {
    @Override
    public String toString() {
      return "error";
    }

    @Override
    public int getPriority() {
      return 0;
    }
  },
  FAIL {
    @Override
    public String toString() {
      return "fail";
    }

    @Override
    public int getPriority() {
      return 0;
    }
  },
  CANCEL {
    @Override
    public String toString() {
      return "cancel";
    }

    @Override
    public int getPriority() {
      return 2;
    }
  };

  /**
   * @return the priority of this type of message
   */
  public abstract int getPriority();

  /**
   * Indicates if a message of this type has a priority higher than the one provided.
   *
   * @param priority the priority to compare with
   *
   * @return <i>true</i> if this message has a higher priority; <i>false</i> otherwise
   */
  public boolean isHigherPriority(final int priority) {
    // The comparison is numeric, so DEBUG (4) against 2 gives true and ERROR (0) against 2 gives
    // false.
    return getPriority() > priority;
  }

  /**
   * Returns the type corresponding to the string passed.
   *
   * @param string The type name.
   * @return The type enumerator.
   */
  public static @Nullable MessageType fromString(final @Nullable String string) {
    // Matching is exact and case-sensitive against toString, so "in-progress" matches but
    // "INPROGRESS" does not. An unknown name gives null.
    if (string == null) return null;
    for (final MessageType t : values()) {
      if (string.equals(t.toString())) return t;
    }
    return null;
  }
}

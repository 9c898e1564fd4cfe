package com.obvavik.publishapi.publish;

/**
 * Lower numbers mean more urgent: ERROR and FAIL 0, WARN 1, INFO, TARGETSTART, TARGETEND, COMPLETE
 * and CANCEL 2, INPROGRESS 3, DEBUG 4.
 */
public enum MessageType {

  // Types for logging
  TARGETSTART {
    @Override
    public String toString() {
      // These strings are the values fromString() matches, and Publish compares the job status
      // against "complete", "cancel", "error" and "fail".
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

  // Types for status messages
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
   * Get the message priority.
   *
   * @return The priority of this message type.
   */
  public abstract int getPriority();

  /**
   * Check is the message type has the priority.
   * @param priority the expected priority.
   * @return true if the message priority is higher than the given priority.
   */
  public boolean isHigherPriority(int priority) {
    // A strict numeric comparison: DEBUG.isHigherPriority(2) is true, while
    // INFO.isHigherPriority(2) and ERROR.isHigherPriority(0) are false.
    return getPriority() > priority;
  }

  /**
   * Matches the toString() values, not the constant names, so "target-start" finds TARGETSTART but
   * "TARGETSTART" returns null. Null or unknown input returns null.
   */
  public static MessageType fromString(String s) {
    if (s == null) {
      return null;
    }
    for (MessageType t : MessageType.values()) {
      if (s.equals(t.toString())) {
        return t;
      }
    }
    return null;
  }
}

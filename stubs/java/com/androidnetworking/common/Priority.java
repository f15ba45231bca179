// Stand-in for Fast Android Networking (com.androidnetworking), written for this project; only the members the app calls.
package com.androidnetworking.common;

public enum Priority {
    LOW, MEDIUM, HIGH, IMMEDIATE
}

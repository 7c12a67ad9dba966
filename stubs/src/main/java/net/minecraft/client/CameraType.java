// Stand-in for Minecraft's CameraType: the view mode (only first person is used here).
package net.minecraft.client;

public enum CameraType {
    FIRST_PERSON;

    public boolean isFirstPerson() { return this == FIRST_PERSON; }
}

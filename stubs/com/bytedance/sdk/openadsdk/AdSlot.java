// Stand-in for the Pangle SDK's ad request: the code id and the express view's size.
package com.bytedance.sdk.openadsdk;

public class AdSlot {

    String codeId;
    float width;
    float height;

    public static class Builder {

        private final AdSlot slot = new AdSlot();

        public Builder setCodeId(String codeId) {
            slot.codeId = codeId;
            return this;
        }

        public Builder setExpressViewAcceptedSize(float width, float height) {
            slot.width = width;
            slot.height = height;
            return this;
        }

        public AdSlot build() {
            return slot;
        }
    }
}

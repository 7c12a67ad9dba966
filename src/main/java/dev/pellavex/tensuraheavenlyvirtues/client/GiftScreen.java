/*
 * Screen for answering a gift offer. The player toggles between the mp and ap resources, types an
 * amount and sends a GiftConfirm carrying the offer's nonce. The toggle, text box and submit share
 * state through mp and submitted. validate() keeps the send button enabled only for a finite,
 * positive amount within the current resource's limit.
 */
package dev.pellavex.tensuraheavenlyvirtues.client;

import dev.pellavex.tensuraheavenlyvirtues.network.VirtueNetworking;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public final class GiftScreen extends Screen {
    private final VirtueNetworking.GiftOffer offer;
    private boolean mp = true;
    /**
     * Set once on submit, so a second click or key press cannot send another confirmation.
     */
    private boolean submitted;
    private EditBox amount;
    private Button send;

    public GiftScreen(VirtueNetworking.GiftOffer offer) {
        super(Component.translatable("tensuraheavenlyvirtues.gift.title"));
        this.offer = offer;
    }

    @Override
    protected void init() {
        int x = width / 2 - 120;
        int y = height / 2 - 65;
        // Flipping the resource resets the amount to the new default, since the typed value may
        // exceed the other resource's limit.
        addRenderableWidget(Button.builder(resource(), button -> {
            mp = !mp;
            button.setMessage(resource());
            updateAmount();
        }).bounds(x, y + 40, 72, 20).build());
        amount = new EditBox(font, x + 80, y + 40, 160, 20,
                Component.translatable("tensuraheavenlyvirtues.gift.amount"));
        amount.setMaxLength(18);
        // Accepts digits with at most one dot or comma, and allows the empty string so the box can
        // be cleared while typing.
        amount.setFilter(text -> text.matches("[0-9]*([.,][0-9]*)?"));
        amount.setResponder(text -> validate());
        addRenderableWidget(amount);
        setInitialFocus(amount);
        send = addRenderableWidget(Button.builder(
                Component.translatable("tensuraheavenlyvirtues.gift.send"),
                button -> submit()
        ).bounds(x, y + 94, 116, 20).build());
        addRenderableWidget(Button.builder(
                Component.translatable("gui.cancel"), button -> onClose()
        ).bounds(x + 124, y + 94, 116, 20).build());
        updateAmount();
    }

    private Component resource() {
        return Component.translatable("tensuraheavenlyvirtues.gift." + (mp ? "mp" : "ap"));
    }

    private double limit() {
        return mp ? offer.mpLimit() : offer.apLimit();
    }

    private void updateAmount() {
        // Prefills with the limit capped at 1000, so a limit of 250.0 shows 250.0 and a limit of
        // 5000.0 shows 1000.0.
        amount.setValue(Double.toString(Math.min(1000.0, limit())));
        validate();
    }

    private double amount() {
        try {
            // A comma is treated as the decimal point; text that still fails to parse, such as an
            // empty box or a lone separator, counts as 0 and so disables sending.
            return Double.parseDouble(amount.getValue().replace(',', '.'));
        } catch (NumberFormatException exception) {
            return 0.0;
        }
    }

    private void validate() {
        // The responder can fire while init() is still building widgets, before send exists, hence
        // the null check.
        if (send != null) {
            send.active = !submitted && Double.isFinite(amount())
                    && amount() > 0.0 && amount() <= limit();
        }
    }

    private void submit() {
        if (submitted || !send.active) {
            return;
        }
        submitted = true;
        send.active = false;
        PacketDistributor.sendToServer(
                new VirtueNetworking.GiftConfirm(offer.nonce(), mp, amount())
        );
        onClose();
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player world running while the screen is open.
        return false;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        int x = width / 2 - 120;
        int y = height / 2 - 65;
        graphics.fill(x - 10, y - 10, x + 250, y + 124, 0xE6202635);
        graphics.drawCenteredString(font, title, width / 2, y, 0xFFE8BD);
        graphics.drawString(font,
                Component.translatable("tensuraheavenlyvirtues.gift.recipient", offer.name()),
                x, y + 21, 0xFFFFFF);
        graphics.drawString(font,
                Component.translatable("tensuraheavenlyvirtues.gift.limit",
                        String.format(Locale.ROOT, "%.1f", limit())),
                x, y + 67, 0xC5CAD5);
        // The mastered flag picks which explanation line is shown below the limit.
        graphics.drawString(font,
                Component.translatable(offer.mastered()
                        ? "tensuraheavenlyvirtues.gift.temporary"
                        : "tensuraheavenlyvirtues.gift.real"),
                x, y + 80, 0xC5CAD5);
        super.render(graphics, mouseX, mouseY, partialTick);
    }
}

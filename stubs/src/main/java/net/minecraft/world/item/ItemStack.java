// Stand-in for Minecraft's ItemStack: one item, no count or tags.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class ItemStack {
    /** EMPTY */
    public static final ItemStack f_41583_ = new ItemStack(null);
    private final Item item;

    public ItemStack(Item item) {
        this.item = item;
    }

    /** getItem */
    public Item m_41720_() { return item; }

    /** getDescriptionId, "item.namespace.path" from the item's registry id */
    public String m_41778_() {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(item);
        return id == null ? "item.air" : "item." + id.m_135827_() + "." + id.m_135815_();
    }
}

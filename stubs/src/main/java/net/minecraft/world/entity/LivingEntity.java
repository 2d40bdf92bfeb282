// Stand-in for Minecraft's LivingEntity: health, a main-hand item and hurting that goes through
// Forge's LivingHurtEvent.
package net.minecraft.world.entity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public class LivingEntity extends Entity {
    private final float maxHealth = 20.0F;
    private float health = maxHealth;
    private ItemStack mainHand = ItemStack.f_41583_;
    private int lastHurtByMobTimestamp;

    public LivingEntity(Level level) {
        super(level);
    }

    /** getHealth */
    public float m_21223_() { return health; }
    /** getMaxHealth */
    public float m_21233_() { return maxHealth; }
    /** setHealth, held to 0 through max health */
    public void m_21153_(float value) { health = Math.max(0.0F, Math.min(maxHealth, value)); }
    /** getMainHandItem */
    public ItemStack m_21205_() { return mainHand; }
    /** Puts a stack in the main hand. */
    public void setMainHandItem(ItemStack stack) { mainHand = stack; }
    /** getLastHurtByMobTimestamp */
    public int m_21213_() { return lastHurtByMobTimestamp; }

    @Override
    public boolean m_6084_() { return super.m_6084_() && health > 0.0F; }

    /**
     * hurt: posts LivingHurtEvent, then takes the event's amount from health. A living attacker
     * stamps the current tick count as the last hurt-by-mob time.
     */
    public boolean m_6469_(DamageSource source, float amount) {
        if (!m_6084_()) return false;
        LivingHurtEvent event = new LivingHurtEvent(this, source, amount);
        MinecraftForge.EVENT_BUS.post(event);
        m_21153_(health - event.getAmount());
        if (source.m_7639_() instanceof LivingEntity) lastHurtByMobTimestamp = f_19797_;
        return true;
    }
}

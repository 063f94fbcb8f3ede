/*
 * Keeps a fixed pool of particles that are updated and drawn each frame. A kind of -1 marks a free
 * slot: spawn fills the first free slot and removeParticle frees one. activeCount tracks the used
 * slots so update and render can skip all work when it is zero. update advances each used slot by
 * its kind and age, and render maps kinds 0 to 4 to one of five GameState animations whose frame
 * grows with age.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ParticleSystem
{
    /**
     * Slots are reused in place and the array is never reallocated, so maxParticles caps how many
     * particles are alive at once.
     */
    public ParticleSystem.Particle[] particles;
    public int activeCount;
    private GameCanvas game;
    private GameState context;
    
    public ParticleSystem(GameCanvas gameCanvas, GameState gameState, int maxParticles)
    {
        this.game = gameCanvas;
        this.context     = gameState;
        // Every slot starts free with kind -1, so the first spawn takes slot 0.
        this.particles = new ParticleSystem.Particle[maxParticles];
        
        for (int i = 0; i < maxParticles; i++)
        {
            ParticleSystem.Particle particleTemp = new ParticleSystem.Particle();
            
            particleTemp.kind = -1;
            
            this.particles[i] = particleTemp;
        }
        this.activeCount = 0;
    }
    
    private static final class Particle
    {
        public int x;
        public int y;
        public int vx;
        public int vy;
        public int age;
        public byte kind;
        public byte ticks;

        private Particle() {}
    }
    
    /**
     * When the pool is full the request is dropped. activeCount is raised before the search, which
     * relies on it equalling the number of used slots so that a free slot is found.
     */
    public final void spawn(byte kind, int x, int y, int vx, int vy, int age)
    {
        if (this.activeCount < this.particles.length)
        {
            this.activeCount += 1;
            for (int i = 0; i < this.particles.length; i++)
            {
                ParticleSystem.Particle particleTemp = this.particles[i];
                if (particleTemp.kind == -1)
                {
                    particleTemp.x = x;
                    particleTemp.y = y;
                    particleTemp.vx = vx;
                    particleTemp.vy = vy;
                    particleTemp.age = age;
                    particleTemp.kind = kind;
                    particleTemp.ticks = 0;
                    this.particles[i] = particleTemp;
                    break;
                }
            }
        }
    }
    
    /**
     * Only kind is reset; the other fields stay until the next spawn overwrites them.
     */
    private void removeParticle(int idx)
    {
        this.particles[idx].kind = -1;
        this.activeCount -= 1;
    }
    
    /**
     * Lifetimes in accumulated dt are 4000 for kinds 0 and 3, 10000 for kind 1, and 2000 for kinds
     * 2 and 4. Once a particle reaches its lifetime it is freed on the next update.
     */
    public final void update(int dt)
    {
        if (this.activeCount != 0)
        {
            // i is declared outside the loop, so one random drift value carries over between all
            // particles handled in this call.
            int i = 0;
            int temp2 = 0;
            for (int j = 0; j < this.particles.length; j++)
            {
                ParticleSystem.Particle particleTemp = this.particles[j];
                
                switch (particleTemp.kind)
                {
                case 0: 
                    if (particleTemp.age < 4000)
                    {
                        particleTemp.x += particleTemp.vx;
                        particleTemp.y += particleTemp.vy;
                        // temp1 is 16*age>>16, which is 0 for any age below 4096, so here vx is
                        // held between -1 and 1. Age also gains a random term between -299 and 299
                        // each tick.
                        int temp1 = 16 * particleTemp.age >> 16;
                        // nextInt() % 2 gives -1, 0 or 1, because Java's remainder keeps the sign
                        // of nextInt.
                        i += this.context.random.nextInt() % 2;
                        if (this.context.random.nextInt() % 1 == 0) {
                            i = -i;
                        }
                        particleTemp.vx += i;
                        if (particleTemp.vx > 1 - temp1) {
                            particleTemp.vx = (1 - temp1);
                        }
                        if (particleTemp.vx < -1 + temp1) {
                            particleTemp.vx = (-1 + temp1);
                        }
                        particleTemp.age += dt + this.context.random.nextInt() % 300;
                    }
                    else
                    {
                        removeParticle(j);
                    }
                    
                    break;
                case 1: 
                    if (particleTemp.age < 10000)
                    {
                        // Kind 1 falls, with vy growing by 1 each tick.
                        particleTemp.vy += 1;
                        particleTemp.x += particleTemp.vx;
                        particleTemp.y += particleTemp.vy;
                        particleTemp.age += dt;
                        // ticks, a byte, counts dt since the last emission. Past 10, and once age
                        // exceeds 1000, the particle emits a kind-3 particle at its own spot,
                        // rising one unit per tick with half its age. That new particle is
                        // advanced in this same pass if its slot lies after j.
                        particleTemp.ticks = ((byte)(particleTemp.ticks + dt));
                        if ((particleTemp.ticks > 10) && (particleTemp.age > 1000))
                        {
                            spawn((byte)3, particleTemp.x, particleTemp.y, 0, -1, particleTemp.age >> 1);
                            particleTemp.ticks  = 0;
                        }
                        // Leaving the 768-pixel width or dropping below 384 frees the particle;
                        // there is no top bound.
                        if ((particleTemp.x > 768) || (particleTemp.x < 0) || (particleTemp.y > 384)) {
                            removeParticle(j);
                        }
                    }
                    else
                    {
                        removeParticle(j);
                    }
                    break;
                case 2: 
                    // Kind 2 stays where it is and only ages.
                    if (particleTemp.age < 2000) {
                        particleTemp.age += dt;
                    } else {
                        removeParticle(j);
                    }
                    break;
                case 3: 
                    if (particleTemp.age < 4000)
                    {
                        particleTemp.x += particleTemp.vx;
                        particleTemp.y += particleTemp.vy;
                        int temp3 = 16 * particleTemp.age >> 16;
                        i += this.context.random.nextInt() % 2;
                        if (this.context.random.nextInt() % 1 == 0) {
                            i = -i;
                        }
                        particleTemp.vx += i;
                        if (particleTemp.vx > 1 - temp3) {
                            particleTemp.vx = (1 - temp3);
                        }
                        if (particleTemp.vx < -1 + temp3) {
                            particleTemp.vx = (-1 + temp3);
                        }
                        particleTemp.age += dt + this.context.random.nextInt() % 300;
                    }
                    else
                    {
                        removeParticle(j);
                    }
                    break;
                case 4: 
                    // Kind 4 moves in a straight line at constant velocity for its 2000-unit life.
                    if (particleTemp.age < 2000)
                    {
                        particleTemp.age += dt;
                        particleTemp.x += particleTemp.vx;
                        particleTemp.y += particleTemp.vy;
                    }
                    else
                    {
                        removeParticle(j);
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * Converts each used slot to screen coordinates, culls it against the screen, and draws the
     * frame of its kind's animation for its age.
     */
    public final void render(Graphics paramGraphics)
    {
        if (this.activeCount != 0)
        {
            int scrollX = Terrain.getScrollX();
            int scrollY = Terrain.getScrollY();
            for (int k = 0; k < this.particles.length; k++)
            {
                ParticleSystem.Particle localParticle = this.particles[k];
                int screenX = localParticle.x - scrollX;
                int screenY = localParticle.y - scrollY;
                
                int age = localParticle.age;
                // A 10-pixel margin on the left and top lets partly visible particles draw; the
                // right and bottom edges cut at the screen size.
                if ((screenX < GameCanvas.screenWidth) && (screenX > -10) && (screenY > -10) && (screenY < GameCanvas.screenHeight))
                {
                    // Spawn can set a negative age and the kind 0 and 3 random term can lower it,
                    // so age is clamped to 0 to keep the frame non-negative.
                    if (age < 0) {
                        age = 0;
                    }
                    // animation frame scales with the particle's age
                    int frame;
                    Drawable localSprite = null;
                    switch (localParticle.kind)
                    {
                    case 0: 
                        // For example, kind 0 at age 4000 gives 114*4000>>16 = 6, kind 1 reaches
                        // frame 3 by age 10000, and kinds 2 and 4 reach frame 3 by age 2000.
                        frame = 114 * age >> 16;
                        localSprite = GameState.puffAnim;
                        break;
                    case 1: 
                        frame = 26 * age >> 16;
                        localSprite = GameState.dotAnim;
                        break;
                    case 2: 
                        frame = 131 * age >> 16;
                        localSprite = GameState.trailAnim;
                        break;
                    case 3: 
                        frame = 32 * age >> 16;
                        localSprite = GameState.flashAnim;
                        break;
                    case 4: 
                        frame = 131 * age >> 16;
                        localSprite = GameState.ringAnim;
                        break;
                    // Free slots with kind -1 land here and are skipped.
                    default: 
                        continue;
                    }
                    localSprite.draw(paramGraphics,  frame, screenX, screenY);
                }
            }
        }
    }
}

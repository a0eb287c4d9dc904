/*
 * Passes an enum value between components through an Intent, storing its ordinal as an int extra
 * keyed by the enum class's name. Serializer extends Deserializer so one object built from a value
 * can both write and read that key.
 */
package com.ellerix.miscutilsandroid;

import android.content.Intent;

/**
 * Serialize an enum to an {@link Intent}.
 */
public final class EnumUtils{

    public static <T extends Enum<T>> Deserializer<T> deserialize( Class<T> valType ){
        return new Deserializer<T>( valType );
    }

    public static <T extends Enum<T>> Serializer<T> serialize( T val ){
        return new Serializer<T>( val );
    }

    public static class Deserializer<T extends Enum<T>>{

        protected Class<T> valType;

        protected String name;

        public Deserializer( Class<T> valType ){
            this.valType = valType;
            this.name = valType.getName();
        }

        public T from( Intent in ){
            // A missing extra is reported as IllegalStateException rather than falling back to the
            // -1 default, which would index out of bounds.
            if( !in.hasExtra( name ) )
                throw new IllegalStateException();
            // For an enum declared A, B, C, serializing B stores 1 and this returns
            // getEnumConstants()[1], which is B; reordering the constants changes what stored
            // intents decode to.
            return valType.getEnumConstants()[ in.getIntExtra( name, -1 ) ];
        }
    }

    public static class Serializer<T extends Enum<T>> extends Deserializer<T>{

        private T val;

        public Serializer( T val ){
            // getDeclaringClass keeps the key as the enum type even for constants that have their
            // own class bodies.
            super( val.getDeclaringClass() );
            this.val = val;
        }

        public void to( Intent out ){
            out.putExtra( name, val.ordinal() );
        }
    }
}

/*
 * A pet owner with a Dog and an Animal is written to JSON through a builder-backed transform, and
 * then read back. The Animal constructor callback picks the subclass from the presence of
 * "goodBoy", and the printed class names show each pet's type.
 */
package com.garberen.jackson.transform.example;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garberen.jackson.transform.Transform;
import com.garberen.jackson.transform.TransformModule;

import java.util.Arrays;
import java.util.List;

// Declares transforms for three small classes, then writes and reads them.
public class Example
{
    public static class Animal
    {
        /**
         * The fields are package-private with no accessors, so the transforms read and write them
         * directly.
         */
        String name;
    }

    public static class Dog extends Animal
    {
        boolean goodBoy;
    }

    public static class Owner
    {
        private final String name;
        private final List<Animal> pets;

        public Owner(String name, List<Animal> pets)
        {
            this.name = name;
            this.pets = pets;
        }
    }

    /**
     * OwnerBuilder has no setters, so "name" and "pets" fill its fields before build.
     */
    public static class OwnerBuilder
    {
        private String name;
        private List<Animal> pets;

        public Owner build()
        {
            return new Owner(name, pets);
        }
    }

    public static void main(String[] args) throws Exception
    {
        TransformModule module = new TransformModule();
        Transform<Animal, Animal> animal = module.createTransform(Animal.class)
            .put("name", String.class)
            .constructor((json, codec) -> null != json.get("goodBoy") ? new Dog() : new Animal());
        module.createTransform(Dog.class)
            .extend(animal)
            .put("goodBoy", boolean.class);
        module.createTransform(Owner.class, OwnerBuilder.class)
            .put("name", String.class)
            .put("pets", new TypeReference<List<Animal>>() {});
        ObjectMapper mapper = new ObjectMapper().registerModule(module);

        Dog rex = new Dog();
        rex.name = "Rex";
        rex.goodBoy = true;
        Animal tom = new Animal();
        tom.name = "Tom";
        // Only rex is written with "goodBoy", and that key drives the subclass choice on read.
        String json = mapper.writeValueAsString(new Owner("Ann", Arrays.asList(rex, tom)));
        System.out.println("written: " + json);

        Owner owner = mapper.readValue(json, Owner.class);
        System.out.print("read:    " + owner.name + " owns");
        for(Animal pet : owner.pets) {
            // The expected output lists Rex as a Dog and Tom as an Animal.
            System.out.print(" " + pet.name + " (" + pet.getClass().getSimpleName() + ")");
        }
        System.out.println();
    }
}
